package com.galvivo.authv4

import android.app.Activity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.core.webview.HiveWebView
import com.galvivo.protocol.UrlManager

/**
 * A player's profile page, posted with the signed-in player's data; the page closes itself by
 * leaving http(s), and leaving the screen (back) closes it too.
 */
internal class Profile(private val targetPlayerId: Long, private val postData: String, private val playerInfo: AuthV4.PlayerInfo) {
    interface CloseListener {
        fun onClose(result: ResultAPI)
    }

    var closeListener: CloseListener? = null
    private var isClosed = false

    private fun close() {
        if (isClosed) return
        isClosed = true
        closeListener?.onClose(ResultAPI())
    }

    fun show(activity: Activity?): View? {
        activity ?: return null
        return object : HiveWebView(activity) {
            override fun onDetachedFromWindow() {
                super.onDetachedFromWindow()
                close()
            }
        }.apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.scheme == "http" || request.url.scheme == "https") return false
                    close()
                    return true
                }
            }
            postUrl("${UrlManager.ProfileApi.profile}?player_id=$targetPlayerId", postData.toByteArray())
        }
    }
}
