package com.galvivo.core.webview

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.core.Logger
import com.galvivo.core.Scheme

/**
 * The SDK's web view client: each URL the page opens goes to the scheme handler first, and a load
 * error of the page itself reaches receivedErrorEvent.
 */
open class HiveWebViewClient(private val schemeHandler: SchemeHandler? = null) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        schemeHandler?.schemeEvent(view, Scheme(request.url)) ?: false

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
        view != null && url != null && schemeHandler?.schemeEvent(view, Scheme(url)) ?: false

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (view != null && request != null && error != null && request.isForMainFrame) {
            receivedErrorEvent(view, error.errorCode, error.description?.toString(), request.url?.toString())
        }
    }

    /** A load error of the page itself (not of a resource in it). */
    open fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.coreLog("[HiveWebViewClient] error $errorCode $description $failingUrl", Logger.LogType.Warning)
    }
}
