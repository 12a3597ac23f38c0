package com.galvivo.ui

/**
 * The SDK's screen for callers that ask to keep the screen behind visible
 * (IS_HIVE_UI_NOT_CLEAR_BACKGROUND); the manifest gives it its own task settings.
 */
class HiveUiNonClearActivity : HiveUiActivity()
