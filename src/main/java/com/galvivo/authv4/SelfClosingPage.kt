package com.galvivo.authv4

import android.app.Activity
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.core.webview.HiveWebView

/**
 * A web page of the SDK's screens (profile, inquiry) that ends once: when the page leaves http(s),
 * or when the player leaves the screen (back) and the page goes away.
 */
internal class SelfClosingPage(activity: Activity, private val onClose: () -> Unit) : HiveWebView(activity) {
    private var isClosed = false

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (request.url.scheme == "http" || request.url.scheme == "https") return false
                close()
                return true
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        close()
    }

    private fun close() {
        if (isClosed) return
        isClosed = true
        onClose()
    }
}
