package com.galvivo.core.webview

import android.webkit.WebView
import com.galvivo.core.Scheme

/**
 * Handles a URL a web view is about to open; true when it was handled and the web view must not
 * load it.
 */
interface SchemeHandler {
    fun schemeEvent(view: WebView, scheme: Scheme): Boolean
}
