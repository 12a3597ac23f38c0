package com.galvivo.webview

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.SchemeHandler

/**
 * The SDK's default handling of what a web page opens: web pages load in the web view; any other
 * scheme (market, tel, mailto, an app's own) goes to the app that handles it.
 */
open class HiveSchemeHandler : SchemeHandler {
    override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        val name = scheme.scheme?.lowercase() ?: return false
        if (name == "http" || name == "https" || name == "about" || name == "file" || name == "javascript") return false
        val intent = if (name == "intent") Intent.parseUri(scheme.url, Intent.URI_INTENT_SCHEME).apply {
            addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
        } else Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url))
        view.context.startActivityCatching(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}
