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

/** A player's profile page, posted with the signed-in player's data; the page closes itself by leaving http(s). */
internal class Profile(private val targetPlayerId: Long, private val postData: String, private val playerInfo: AuthV4.PlayerInfo) {
    interface CloseListener {
        fun onClose(result: ResultAPI)
    }

    var closeListener: CloseListener? = null

    fun show(activity: Activity?): View? {
        activity ?: return null
        return HiveWebView(activity).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.scheme == "http" || request.url.scheme == "https") return false
                    closeListener?.onClose(ResultAPI())
                    return true
                }
            }
            postUrl("${UrlManager.ProfileApi.profile}?player_id=$targetPlayerId", postData.toByteArray())
        }
    }
}
