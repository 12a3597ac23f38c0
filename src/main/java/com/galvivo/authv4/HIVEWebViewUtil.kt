package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Helpers for the SDK's membership pages: the loading spinner, and closing a page by letting it
 * reach its closing address, which carries how the page ended.
 */
object HIVEWebViewUtil {
    /** A page of the membership site says how it ended: errCode (0 is normal) and whether the list was finished. */
    fun interface OnDestroyWebViewListener {
        fun onDestroy(errCode: Int, isHiveListFinish: Boolean)
    }

    /** The "my inquiry" page is closing when it reaches an address whose path ends with /close. */
    fun getMyInquiryClosePredicate(): (Uri) -> Boolean = { uri -> uri.path?.endsWith("/close") == true }

    fun showLoadingDialog(activity: Activity?): LoadingDialog {
        val dialog = LoadingDialog(requireNotNull(activity))
        dialog.show()
        return dialog
    }

    /**
     * Asks the page to close (javascript close()) and waits for it to reach its closing address;
     * the address's errCode and isHiveListFinish go to the listener.
     */
    fun destroyWebViewUrl(webView: WebView, closePredicate: (Uri) -> Boolean, listener: OnDestroyWebViewListener) {
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
                val uri = Uri.parse(url)
                if (closePredicate(uri)) {
                    view.stopLoading()
                    listener.onDestroy(
                        uri.getQueryParameter("errCode")?.toIntOrNull() ?: 0,
                        uri.getQueryParameter("isHiveListFinish")?.toBoolean() ?: false
                    )
                }
            }
        }
        webView.evaluateJavascript("if (window.close) window.close();", null)
    }
}
