package com.galvivo.promotion.ui.news

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.promotion.PromotionImpl
import org.json.JSONObject

/**
 * A news page: the subclass inflates its layout and hands over its web view in onCreateView;
 * initialize() then opens [url], posting [basePostData] when there is some. Links to other
 * schemes go to the promotion's scheme handling.
 */
internal abstract class NewsV2View(
    val activity: Activity,
    val url: String,
    private val basePostData: JSONObject?,
    val showBackButton: Boolean
) : FrameLayout(activity) {
    enum class ViewType { FullScreenView, FrameView }

    var viewType = ViewType.FrameView
        private set

    lateinit var mWebView: HiveWebView
        private set

    abstract fun onCreateView()

    fun setViewType(type: ViewType) {
        viewType = type
    }

    fun setWebView(webView: HiveWebView) {
        mWebView = webView
    }

    fun initialize() {
        onCreateView()
        mWebView.settings.javaScriptEnabled = true
        mWebView.webViewClient = object : HiveWebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val scheme = Scheme(url.orEmpty())
                if (scheme.scheme == "http" || scheme.scheme == "https") return false
                return PromotionImpl.processPromotionScheme(scheme)
            }
        }
        if (url.isBlank()) return
        basePostData?.let { mWebView.postUrl(url, it.toString().toByteArray()) } ?: mWebView.loadUrl(url)
    }

    /** Back in the page's history, or out of the news when there is none. */
    open fun onBackPressed() {
        if (mWebView.canGoBack()) mWebView.goBack() else activity.finish()
    }
}
