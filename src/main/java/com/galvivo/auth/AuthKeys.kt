/*
 * Holds the string names under which the auth code reads and writes values in Property, plus a few
 * fixed values. The names share the "auth." prefix and are grouped by concern: permission screens,
 * device ID, agreement state and logging, session tracking, device-check fields, migration, and
 * the guest and account identities. Because these strings name persisted entries, changing one
 * leaves any value saved under the old name unread.
 */
package com.galvivo.auth

internal object AuthKeys {
    // Auth
    val IS_CHECKED_PERMISSION: String = "auth.is_checked_permission"
    val PERMISSION_VIEW_PAGE_SHOWN: String = "auth.permission_view_page_shown"
    val PERMISSION_VIEW_DATA_SHOWN: String = "auth.permission_view_data_shown"

    val DID: String = "auth.did"
    val AGREEMENT_LOCAL_VERSION: String = "auth.agreement_local_ver"
    val AGREEMENT_LOCAL_FILE_NAME: String = "auth.agreement_local_file"
    val AGREEMENT_REVIEW_URL: String = "auth.agreement_review_url"
    val AGREEMENT_VERSION: String = "auth.agreement_version"
    val AGREEMENT_SCHEME_DATA: String = "auth.agreement_data"
    val AGREEMENT_EX_STATE: String = "auth.agreement_ex_state"
    val AGREEMENT_EX_SCHEME_DATA: String = "auth.agreement_ex_data"
    val AGREEMENT_AGREED_EVER: String = "auth.agreement_agreed_ever"
    val AGREEMENT_PRIVACY_STATE: String = "auth.agreement_privacy_state"
    /**
     * These three strings carry no "auth." prefix, unlike every other entry in the object, and
     * they declare no String type, so their type is inferred.
     */
    val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"
    val AGREEMENT_PRIVACY_VALUE_HOLD = "hold"

    val AGREEMENT_LOG_PROPERTY: String = "auth.agreement_log_property"
    /**
     * These log values use the same "auth." prefix as the keys, so only the constant names tell
     * them apart from property names.
     */
    val AGREEMENT_LOG_VALUE_SENDING = "auth.agreement_log_sending"
    val AGREEMENT_LOG_VALUE_COMPLETED = "auth.agreement_log_completed"
    val AGREEMENT_LOG_VALUE_HOLD = "auth.agreement_log_hold"

    val AGREEMENT_COUNTRY_VERSION_WITH_VID: String = "auth.agreement_country_version_with_vid"

    val DOWNLOAD_CHECK_APP_VERSION: String = "auth.download_check_app_ver"

    val SESSION_DATA: String = "auth.session_data"
    val SESSION_LAST_SESSION: String = "auth.session_last_session"
    val SESSION_LAST_SEND_TIME: String = "auth.session_last_send_time"
    val SESSION_LAST_STOP_TIME: String = "auth.session_last_stop_time"
    val SESSION_LIMIT_NUM: String = "auth.session_limit_num"
    val SESSION_LIMIT_TIME: String = "auth.session_limit_time"

    val DIDCHECK_MAC: String = "auth.didcheck_mac"
    val DIDCHECK_MDN: String = "auth.didcheck_mdn"
    val DIDCHECK_DEVICE_ID: String = "auth.didcheck_device_id"
    val DIDCHECK_ANDROID_ID: String = "auth.didcheck_android_id"
    val DIDCHECK_OS_VERSION: String = "auth.didcheck_os_version"
    val DIDCHECK_IS_ROOTING: String = "auth.didcheck_is_rooting"
    val DIDCHECK_ZONE: String = "auth.didcheck_zone"
    val DIDCHECK_COUNTRY: String = "auth.didcheck_country"
    val DIDCHECK_LANGUAGE: String = "auth.didcheck_language"
    val DIDCHECK_GAME_LANGUAGE: String = "auth.didcheck_game_language"
    val DIDCHECK_DEVICE_MODEL: String = "auth.didcheck_device_model"
    val DIDCHECK_OS_API_LEVEL: String = "auth.didcheck_os_api_level"
    val DIDCHECK_EMULATOR: String = "auth.didcheck_emulator"
    val DIDCHECK_ADVERTISING_ID: String = "auth.didcheck_advertising_id"
    val DIDCHECK_APP_VERSION: String = "auth.didcheck_app_version"
    val DIDCHECK_DID: String = "auth.didcheck_did"

    /**
     * This key text must stay exactly as written, spelling included, or a completion flag stored
     * earlier would no longer be found.
     */
    val MIGRATION_COMPLETION: String = "auth.migaration.completion"

    /**
     * Entries marked const val are compile-time constants inlined at each use site. The plain val
     * entries are read from the object at run time.
     */
    const val IS_AUTHORIZED: String = "auth.isAuthorized"
    /**
     * The sign-out closure sets this key and the five below it to blank strings on a successful
     * sign-out, then writes them out together. IS_AUTHORIZED is not touched there.
     */
    const val GUEST_VID: String = "auth.guest_vid"
    val GUEST_VID_TYPE: String = "auth.guest_vid_type"
    const val GUEST_SESSION_KEY: String = "auth.guest_session_key"
    const val ACCOUNT_VID: String = "auth.account_vid"
    val ACCOUNT_VID_TYPE: String = "auth.account_vid_type"
    const val ACCOUNT_SESSION_KEY: String = "auth.account_session_key"
}
