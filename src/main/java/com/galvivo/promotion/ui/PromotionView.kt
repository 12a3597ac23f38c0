/*
 * Hosts a promotion web page inside a FrameLayout and manages its loading, navigation, errors and
 * timeout. A subclass builds its layout in onCreateView and supplies the web view through
 * onCreateWebView. showWebView then configures that web view and records the URL, and show
 * performs the single load, as a POST when mPostdata is set. The web view client offers each link
 * to the scheme callback, keeps http/https navigation inside the view, and swaps in a bundled
 * error page on main-frame errors or timeout. The page's retry bridge calls reload, whose
 * behaviour depends on the concrete subclass. WebViewInfo parses the JSON describing a promotion.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import org.json.JSONException
import org.json.JSONObject

abstract class PromotionView : FrameLayout {
    open fun show() {
        // isRequest makes repeated show() calls no-ops until reload clears it.
        if (isRequest) return
        mUrl?.let {
            // With post data the URL is requested by POST with the string's UTF-8 bytes as body;
            // otherwise it is a plain GET.
            mPostdata?.let { postdata ->
                mWebView.postUrl(it, postdata.toByteArray())
            } ?: mWebView.loadUrl(it)
        }
        isRequest = true
    }

    fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
        // A null listener is ignored, so any previously set listener stays in place.
        listener?.let { this.buttonClickedListener = it }
    }

    companion object {
        val TAG: String = "PromotionView"
    }

    /**
     * Must be assigned by the subclass before reload or onAttachedToWindow run, since both read
     * it.
     */
    internal lateinit var mRoot: PromotionView
    var mPostdata: String? = null
    internal var mActivity: Activity
    /**
     * Returns true when it has consumed the scheme, which stops the web view from navigating to
     * it.
     */
    lateinit var schemeEventFunc: (Scheme) -> Boolean
    protected var mWebViewHistoryListener: PromotionWebViewHistoryListener? = null
    val isSchemeEventFuncInitialized get() = ::schemeEventFunc.isInitialized

    /**
     * Assigned in showWebView; show, reload and showErrorPage throw if called before that.
     */
    protected lateinit var mWebView: HiveWebView
    internal var mUrl: String? = null

    internal var buttonClickedListener: ButtonClickedListener? = null

    val webView get() = mWebView

    /**
     * Builds a negative step count for goBackOrForward that skips consecutive error-page entries
     * behind the current one. With currentIndex 3, error pages at 2 and 1 and a normal page at 0,
     * index goes -1, -2, -3 and stops at entry 0. Returns 0 if the target cannot be reached.
     */
    protected fun getBackUrlIndex(): Int {
        var index = 0
        mWebView.copyBackForwardList()?.let { list ->
            index--
            var i = list.currentIndex - 1
            while (i > -1 && list.getItemAtIndex(i).url.contains("hive_error_embed.html")) {
                index--
                i--
            }
            if (!mWebView.canGoBackOrForward(index)) index = 0
        }
        return index
    }

    /**
     * Mirror of getBackUrlIndex going forward, skipping error-page entries after the current one.
     */
    protected fun getForwardUrlIndex(): Int {
        var index = 0
        mWebView.copyBackForwardList()?.let { list ->
            index++
            var i = list.currentIndex + 1
            while (i < list.size && list.getItemAtIndex(i).url.contains("hive_error_embed.html")) {
                index++
                i++
            }
            if (!mWebView.canGoBackOrForward(index)) index = 0
        }
        return index
    }


    private val webBundle = Bundle()

    internal var isRequest = false
    internal var isLoading = false

    internal var lastUpdateTime: Long = 0 // 마지막 활동 시간
    internal var startTime: Long = 0 // 타임아웃 시작 시간
    internal var targetTimeout: Long = 0 // 타임아웃 길이
    internal var finishTime: Long = 0 //  ms 단위, 0 이면 로딩중
    /**
     * JavaScript bridge calls arrive off the main thread, so reload is posted here to run where
     * WebView calls are allowed.
     */
    internal var myHandler = Handler(Looper.getMainLooper())

    // Hands schemes from the page over to the registered scheme callback
    private val schemeHandler = object {
        // Without a registered callback this yields false, and the link falls through to normal
        // handling.
        fun check(scheme: Scheme): Boolean {
            return isSchemeEventFuncInitialized && schemeEventFunc(scheme)
        }
    }

    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val webView = view ?: return false
            // '#' is escaped so that fragment text stays inside the parsed query parameters
            // instead of being split off by Uri.parse.
            val fullUrl = if (url.isNullOrEmpty()) "" else url.replace("#", "%23")
            if (fullUrl.isEmpty()) return false

            val scheme = Scheme(Uri.parse(fullUrl))
            // Any navigated URL carrying hive_transparent=true turns the background transparent,
            // even if the link is then consumed.
            webViewBackgroundTransparency(scheme)

            if (schemeHandler.check(scheme)) {
                return true
            }

            // The unescaped original URL is the one actually loaded.
            val target = url ?: return false
            val webScheme = Uri.parse(target).scheme
            if (!"http".equals(webScheme, ignoreCase = true) && !"https".equals(webScheme, ignoreCase = true)) {
                return true
            }
            webView.loadUrl(target)
            return true
        }

        override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(webView, url, favicon)
            isLoading = true
            // Lets the owner refresh back/forward buttons as history changes.
            mWebViewHistoryListener?.checkHistoryAndUpdateButtons()
        }

        override fun onPageFinished(webView: WebView?, url: String?) {
            super.onPageFinished(webView, url)
            isLoading = false
            // A non-zero finishTime also stops updateTimeout from scheduling a new timeout until
            // reload resets it.
            finishTime = System.currentTimeMillis()
            removeTimeout()
            mWebViewHistoryListener?.checkHistoryAndUpdateButtons()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Failures of subresources such as images are ignored; only a failed main document
            // shows the error page.
            if (request?.isForMainFrame == true) {
                showErrorPage()
            }
        }
    }

    private var mWebChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // Fullscreen custom views, such as HTML5 video fullscreen, are dismissed at once and
            // never displayed.
            callback?.onCustomViewHidden()
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Progress is forwarded to the optional external client so the owner can drive its
            // progress bars.
            promotionWebChromeClient?.onProgressChanged(view, newProgress)
        }
    }
    var promotionWebChromeClient: WebChromeClient? = null
    protected var promotion_customview_loading_progress: ProgressBar? = null
    protected var promotion_view_spinner: ProgressBar? = null
    protected var promotion_view_full_loadingbar: ProgressBar? = null

    //--------------------------------------------------------------------------------------------------
    // 초기화
    constructor(activity: Activity, url: String) : super(activity) {
        mActivity = activity
        // An empty JSON object leaves every WebViewInfo field at its default: empty string, 0 or
        // null.
        mWebViewInfo = WebViewInfo(JSONObject())
        // Runs during construction, so subclass property initializers have not run yet when
        // onCreateView executes.
        onCreateView(url)
    }

    constructor(activity: Activity, url: String, useCutout: Boolean) : this(activity, url) {
        // Set after onCreateView has already run, so it only affects later steps such as
        // onAttachedToWindow.
        mUseCutout = useCutout
    }

    internal var mWebViewInfo: WebViewInfo

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity) {
        mActivity = activity
        mWebViewInfo = webViewInfo
        onCreateView(webViewInfo.url)
    }

    private var mUseCutout: Boolean = true

    open fun reCreate() {
        // State is saved before the views are removed, then restored into whatever webView refers
        // to after onCreateView rebuilds the layout.
        this.webView?.saveState(webBundle)
        removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        this.webView?.restoreState(webBundle)

        this.webView?.copyBackForwardList()?.let { list ->
            if (list.size == 0) {
                reload()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When cutouts are not used, the root is painted black and padded by the safe insets, and
        // this is redone on every insets dispatch.
        if (!mUseCutout) {
            setDisplayCutoutNever(mRoot)
            setOnDisplayCutoutNever(mRoot)
        }
    }

    internal abstract fun onCreateView(url: String)
    internal abstract fun onCreateWebView(): HiveWebView

    interface ButtonClickedListener {
        fun onClose()
        fun onForce(type: String, pid: Int)
    }

    /**
     * Absent keys give "" for strings and 0 for ints, and each nested object stays null unless its
     * key holds a JSON object.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {
        var url = jsonObj.optString("url")
        var typeWebView = jsonObj.optString("type_webview")
        var contentKey = jsonObj.optString("content_key")
        var pid = jsonObj.optInt("pid")
        var state = jsonObj.optInt("state")
        var style = jsonObj.optString("style")
        var badge: Badge? = null
        var appearance: ViewAppearance? = null
        var webBanner: WebBanner? = null
        var bannerDetail: BannerDetail? = null
        var groupId: String? = null
        var isAdvGroup: Boolean? = null
        var typeCamp = jsonObj.optString("type_camp")

        init {
            jsonObj.optJSONObject("badge")?.let { badge = Badge(it) }
            jsonObj.optJSONObject("appearance")?.let { appearance = ViewAppearance(it) }
            jsonObj.optJSONObject("banner_detail")?.let { bannerDetail = BannerDetail(it) }
            jsonObj.optJSONObject("web_banner")?.let { webBanner = WebBanner(it) }
            groupId = jsonObj.optStringOrNull("group_id")
            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }


        class ViewAppearance(private val jsonObj: JSONObject) {
            var type = ""
            var frameColor = "#ff9030"
            var navbarColor = "#ba9d81"
            var navbarButtonInactiveColor = "#f9f9f9"

            init {
                try {
                    // getString throws when "type" is missing, and the three colours are assigned
                    // after it, so they then keep their defaults.
                    type = jsonObj.getString("type")

                    frameColor = jsonObj.optString("frame_color", "#ff9030")
                    navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                    navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class Badge(private val jsonObj: JSONObject) {
            var typeBadge: String = ""
            var startDate: Int = -1
            var expire: Int = -1

            init {
                try {
                    // Fields are set in order, so a missing "startdate" leaves typeBadge filled
                    // but startDate and expire at -1.
                    typeBadge = jsonObj.getString("type_badge")
                    startDate = jsonObj.getInt("startdate")
                    expire = jsonObj.getInt("expire_second")
                } catch (e: Exception) {
                    Logger.w(TAG, "[PromotionNetwork] Badge Exception: $e")
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class WebBanner(private val jsonObj: JSONObject) {
            var use: Int = jsonObj.optInt("use")

            override fun toString(): String {
                return jsonObj.toString(4)
            }
        }

        class BannerDetail(private val jsonObj: JSONObject) {
            var rawdata: String? = jsonObj.toString()
            var bucketNumber = 0
            var imageUrl: String? = null
            var interworkUrl: String? = null
            var portImageUrl: String? = null
            var landImageUrl: String? = null
            var bannerLink: String? = null
            var typeLink: String? = null
            var eventPeriod: EventPeriod? = null

            init {
                try {
                    bucketNumber = jsonObj.optInt("bucket_number")
                    imageUrl = jsonObj.optString("image")
                    interworkUrl = jsonObj.optString("interwork_url")
                    portImageUrl = jsonObj.optStringOrNull("port_image")
                    landImageUrl = jsonObj.optStringOrNull("land_image")
                    // "link" and "type_link" are required; if "link" is missing, typeLink and
                    // eventPeriod stay null while the earlier fields keep their values.
                    bannerLink = jsonObj.getString("link")
                    typeLink = jsonObj.getString("type_link")
                    jsonObj.optJSONObject("event_period")?.let { eventPeriod = EventPeriod(it) }
                } catch (e: JSONException) {
                    Logger.w("[PromotionView] BannerDetail.init()\ne: " + e.message)
                }
            }

            override fun toString(): String {
                return jsonObj.toString(4)
            }

            class EventPeriod(jsonObj: JSONObject) {
                var visiable: String = "n"
                var periodText: String? = null
                var message: String? = null
                var time: String? = null

                init {
                    try {
                        visiable = jsonObj.optString("visiable", "n")
                        // text, message and time are read only when visiable is exactly "y";
                        // otherwise they stay null.
                        if ("y" == visiable) {
                            periodText = jsonObj.optString("text", null)
                            message = jsonObj.optString("message")
                            time = jsonObj.optString("time")
                        }
                    } catch (e: JSONException) {
                        Logger.w("[PromotionView] EventPeriod.init()\ne: " + e.message)
                    }
                }
            }
        }
    }

    open fun showWebView(url: String) {
        mWebView = onCreateWebView()
        val scheme = Scheme(Uri.parse(url))
        // Must follow the assignment above because the transparency check writes to mWebView.
        webViewBackgroundTransparency(scheme)

        mWebView.webViewClient = mWebViewClient
        mWebView.webChromeClient = mWebChromeClient
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.defaultTextEncodingName = "UTF-8"
        // Cached resources are used even when expired, and the network is contacted only on a
        // cache miss.
        mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Fixes text scale at 100 percent so the system font size does not change the page layout.
        mWebView.settings.textZoom = 100
        // Exposed to page scripts as window.Android; both retry overloads behave the same and
        // ignore the argument.
        mWebView.addJavascriptInterface(object {
            @JavascriptInterface
            fun retry() {
                Log.d("JS", "retry no params")
                myHandler.post {
                    reload()
                }
            }
            @JavascriptInterface
            fun retry(data:String){
                Log.d("JS", "retry with params: $data")
                myHandler.post {
                    reload()
                }
            }
        }, "Android")

        // Only records the URL; the actual request happens in show().
        mUrl = url
    }

    protected fun reload() {
        // Views other than these three start over from the original URL, and finishTime returns to
        // 0 so a timeout can be armed again.
        if (mRoot !is PromotionCustomViewBanner && mRoot !is PromotionCustomViewFullscreen && mRoot !is PromotionViewFullscreen) {
            isRequest = false
            finishTime = 0
            show()
        } else if (mWebView.canGoBack()) {
            // For the three listed types, one history step back leaves the error page, and the
            // last timeout length is re-armed.
            this.mWebView.goBackOrForward(-1)
            isRequest = true
            updateTimeout(targetTimeout)
        } else {
            // With no history to return to, the original URL is requested again.
            isRequest = false
            show()
        }
    }

    internal fun webViewBackgroundTransparency(scheme: Scheme) {
        if (scheme.parameter.get("hive_transparent") == "true") {
            this.mWebView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun updateTimeout(timeout: Long) {
        targetTimeout = timeout
        // Cancelling first keeps at most one timeout pending; a zero or negative timeout only
        // cancels.
        myHandler.removeCallbacks(timeoutEvent)
        if (targetTimeout > 0 && finishTime == 0L) {
            myHandler.postDelayed(timeoutEvent, targetTimeout)
        }
    }

    internal var timeoutEvent: Runnable = Runnable {
        val curTime = System.nanoTime() - startTime
        if (curTime < targetTimeout) {
            Logger.d(TAG, "TimeoutEvent in = $curTime/ $targetTimeout")
        }
        // The error page is shown whenever this runs; the comparison above only adds a log line.
        showErrorPage()
    }

    internal fun removeTimeout() {
        myHandler.removeCallbacks(timeoutEvent)
    }

    fun showErrorPage() {
        this.mWebView.stopLoading()
        val lang_code = Configuration.gameLanguage
        // The bundled page's URL contains hive_error_embed.html, which is what the back/forward
        // index helpers skip over.
        this.mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang=" + lang_code)
    }

    private fun setDisplayCutoutNever(rootView: View) {
        // Cutout insets exist only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setBackgroundColor(Color.BLACK)
            try {
                // 프로모션 웹뷰일 때에 한해서만 DisplayCutout 영역을 사용하지 않도록 합니다.
                val displayCutout = rootView.rootWindowInsets.displayCutout
                displayCutout?.let { rootView.setPadding(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom) }
            } catch (e: Exception) {
                Logger.w("[PromotionView] setDisplayCutoutNever()\ne: " + e.message)
            }

        }
    }

    private fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setOnApplyWindowInsetsListener { v, insets ->
                setDisplayCutoutNever(v)
                // The insets are returned unchanged, so child views still receive them.
                insets
            }
        }
    }

    /**
     * Called on every page start and finish so the owner can enable or disable its navigation
     * buttons.
     */
    interface PromotionWebViewHistoryListener {
        fun checkHistoryAndUpdateButtons();
    }
}
