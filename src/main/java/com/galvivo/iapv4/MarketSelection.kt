/*
 * Shows a market selection page in a WebView inside a launched activity and reports the player's
 * choice to onChoice at most once. A c2s link ends the page with its result parameter, and any
 * other end of the activity reports null.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.HiveActivity
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * The market selection page: the server's page, or else the SDK's own (IapWardCatalog). A link to
 * c2s://marketSelectResult?result=... is the player's choice; leaving the page chooses nothing.
 */
internal object MarketSelection {
    fun show(serverPage: String?, onChoice: (String?) -> Unit) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            // Guards onChoice. A link finishes the activity, and its onDestroy then calls
            // choose(null); this flag drops that second call so the link's result stands.
            var chosen = false

            fun choose(choice: String?) {
                if (chosen) return
                chosen = true
                onChoice(choice)
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                activity.setContentView(WebView(activity).apply {
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val uri: Uri = request.url
                            // Any other URL returns false, so the WebView loads it itself. A c2s
                            // marketSelectResult link with no result parameter still counts as a
                            // choice, of null.
                            if (uri.scheme != "c2s" || uri.host != "marketSelectResult") return false
                            activity.finish()
                            choose(uri.getQueryParameter("result"))
                            return true
                        }
                    }
                    if (serverPage.isNullOrBlank()) loadDataWithBaseURL(null, IapWardCatalog.getShowPaymentLocalHTMLSource(activity), "text/html", "utf-8", null)
                    else loadUrl(serverPage)
                })
            }

            override fun onDestroy(activity: Activity) {
                choose(null)
                super.onDestroy(activity)
            }
        })
    }
}
