package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.core.webview.SchemeHandler

/** What a HiveFullscreenView shows: a page (posted to when postData is given) and its handlers. */
data class HiveFullscreenViewData(
    val url: String?,
    val postData: String? = null,
    val schemeHandler: SchemeHandler? = null,
    val chromeClient: WebChromeClient? = null
)
