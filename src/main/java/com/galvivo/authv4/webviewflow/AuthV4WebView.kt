/*
 * Shows a web page full-screen inside the given activity, loading a URL by GET or POST, and
 * reports to a listener when the page closes. The URL constructor inflates the layout, wires the
 * close button and installs a web client whose scheme handler sends matching or hive-style scheme
 * URLs to handleHiveScheme; show then loads the page. The close button, a back press with no
 * history, a load timeout, a load error and a handled scheme each end in dismiss. dismiss posts to
 * the main thread and calls either onWebViewFinish with the selected URL or onReceivedError,
 * depending on whether an error code was recorded. select and the three error fields are written
 * by the web client and scheme handlers and read by dismiss.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import com.galvivo.AuthV4
import com.galvivo.Logger
import com.galvivo.ResultAPI
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

/**
 * 하이브 WebView 모듈
 */
open class AuthV4WebView {

    protected var progressBar: ProgressBar? = null

    protected lateinit var webView: HiveWebView
    /**
     * Stays empty when only the activity constructor is used; only the full constructor assigns
     * it.
     */
    protected var url: String = ""
    protected var closeButtonType = CloseButtonType.TYPE_NORMAL
    var viewResizer: ViewResizer? = null
    protected var activity: Activity

    /**
     * URL string handed to onWebViewFinish; set just before dismiss by a handled scheme, and still
     * null when the view is closed by the button, back press or timeout.
     */
    protected var select: String? = null

    /**
     * The full constructor stores a blank value as "", and loadWebView picks GET for blank values,
     * so only non-blank data is POSTed.
     */
    protected var postData: String? = null
    protected var scheme: String? = null
    protected var host: String? = null
    protected var authV4WebViewDialogListener: AuthV4WebViewListener? = null

    /**
     * 0 means no error; any other value makes dismiss report onReceivedError instead of
     * onWebViewFinish. Only receivedErrorEvent sets it.
     */
    internal var webViewErrorCode = 0
    internal var webViewDescription: String? = null
    internal var webViewFailingUrl: String? = null
    internal var loadingText: String? = "Loading..."


    /**
     * 버튼 타입 선언
     */
    enum class CloseButtonType {
        TYPE_NONE, TYPE_NORMAL, TYPE_THEME, TYPE_SIGN_IN_APPLE
    }


    /**
     * 이벤트 리스너
     */
    interface AuthV4WebViewListener {
        /**
         * scheme 이벤트 처리가 완료된 후 호출된다.
         * @param scheme scheme 응답값
         */
        fun onWebViewFinish(scheme: String?)

        /**
         * WebView 로드 중 에러가 발생했을때 호출된다. (WebView가 지원하는 에러에 한해서만 호출 됨)
         * @param errorCode 에러코드
         * @param description 에러 설명
         * @param failingUrl 에러를 발생시킨 webView url
         */
        fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?)
    }


    /**
     * 생성자
     * @param activity 부모 액티비티
     */
    constructor(activity: Activity) {
        // This constructor builds no views; show creates the web view lazily with the default
        // client.
        this.activity = activity
        loadingText = Resource.getString("hive_useragree_dialog_loading")
    }


    /**
     * 생성자
     * @param activity 부모 액티비티
     * @param url 로드할 webView url
     * @param postData POST 바디 파라미터, (빈 값이거나 null 일 경우 GET 으로 호출됨)
     * @param scheme scheme
     * @param host host
     * @param buttonType 닫기 버튼 타입
     * @param onPostWebViewListener 이벤트 리스너
     */
    constructor(
        activity: Activity, url: String, postData: String? = null,
        scheme: String? = null, host: String? = null,
        buttonType: CloseButtonType = CloseButtonType.TYPE_NORMAL,
        onPostWebViewListener: AuthV4WebViewListener,
    ) : this(activity) {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url\npostData : $postData")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nurl : $url")
        this.url = url
        // For example "  " or null both become "", which loadWebView treats as a GET request.
        this.postData = if (postData.isNullOrBlank()) "" else postData
        this.scheme = scheme
        this.host = host

        closeButtonType = buttonType
        authV4WebViewDialogListener = onPostWebViewListener

        // Runs during construction, so setContentView replaces the activity's content before show
        // is called; closeButtonType is already assigned above because createWebView reads it.
        createWebView()
    }


    /**
     * 백버튼 이벤트 처리
     * @return 닫힘 여부
     */
    open fun onBackPressed(): Boolean {
        return internalBackPressed()
    }


    /**
     * 닫기 이벤트 처리
     * 사용자가 닫기를 선택 했을 경우와 이외 이벤트 처리 후 호출 됨
     */
    open fun dismiss() {
        progressBar?.visibility = View.GONE
        // The isInitialized check lets dismiss run even when createWebView has not yet run.
        if (this::webView.isInitialized && webView.isShown) {
            webView.stopLoading()
        }
        // The callback is posted, so it runs after the current main-thread work. Clearing the
        // listener afterwards means repeated dismiss calls, such as a timeout after the close
        // button, deliver at most one callback per listener.
        Handler(Looper.getMainLooper()).post {
            authV4WebViewDialogListener?.let {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4WebViewDialog] Code check :::: $webViewErrorCode\n")
                // A recorded error wins over any selected URL.
                if (webViewErrorCode == 0) {
                    it.onWebViewFinish(select)
                } else {
                    it.onReceivedError(webViewErrorCode, webViewDescription, webViewFailingUrl)
                }
                authV4WebViewDialogListener = null
            }
        }
    }


    /**
     * 웹뷰 로딩 처리
     */
    internal fun loadWebView() {
        if (postData.isNullOrBlank()) {
            webView.loadUrl(url)
        } else {
            try {
                // The body is the string's bytes in Kotlin's default UTF-8. Any failure is only
                // logged, leaving the view without the requested page.
                webView.postUrlCI(url, postData?.toByteArray())
            } catch (e: Throwable) {
                Logger.w(message = "[AuthV4WebViewDialog] loadWebView catching: $e")
            }
        }
    }


    /**
     * WebView 화면 표시 처리
     */
    open fun show() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4WebViewDialog] show")
        // Needed after the activity-only constructor, which does not create the view.
        if (!this::webView.isInitialized) {
            createWebView()
        }
        loadWebView()
    }


    /**
     * WebView 화면을 생성하는 처리
     * @param webViewClient webViewClient
     */
    open fun createWebView(
        webViewClient: HiveWebViewClient = WebViewCallBack(AuthV4WebSchemeHandler()),
    ) {
        activity.setContentView(Resource.getLayoutId(activity, "hive_authv4_dialog"))
        viewResizer = ViewResizer(activity)

        // An alpha of 204 out of 255 makes the window background about 80% opaque black.
        val mDimAmount = ColorDrawable(Color.BLACK)
        mDimAmount.alpha = 204
        activity.window?.decorView?.background = mDimAmount


        webView = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
        webView.setBackgroundColor(Color.TRANSPARENT)

        progressBar = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
        progressBar?.visibility = View.GONE

        activity.findViewById<HiveAnimationButton>(
            Resource.getViewId(activity, "hive_authv4_close_button")
        ).also {
            // The button's look depends on closeButtonType, and any click closes the view through
            // dismiss.
            setButtonType(closeButtonType, it)
            it.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    dismiss()
                }
            })
        }

        setWebViewSettings(webViewClient)
    }


    /**
     * 닫기버튼 설정값 변경 처리
     * @param buttonType 닫기 버튼 타입
     * @param button 적용 할 버튼
     */
    protected fun setButtonType(
        buttonType: CloseButtonType,
        button: HiveAnimationButton,
    ) {
        // TYPE_SIGN_IN_APPLE looks the same as TYPE_NORMAL, and TYPE_THEME leaves the button as
        // the layout defines it.
        when (buttonType) {
            CloseButtonType.TYPE_NONE -> button.visibility = View.GONE
            CloseButtonType.TYPE_NORMAL, CloseButtonType.TYPE_SIGN_IN_APPLE -> {
                button.setImageResource(R.drawable.hive_default_popup_btn_close_up_dark)
                button.offAnimationResourcesId = R.drawable.hive_default_popup_btn_close_down_dark
                button.onAnimationResourcesId = R.drawable.hive_default_popup_btn_close_up_dark
            }
            CloseButtonType.TYPE_THEME -> {
            }
        }
    }


    /**
     * weView 설저값 셋팅
     * @param webViewClient WebViewClient
     * @param chromeClient WebChromeClient
     */
    protected fun setWebViewSettings(
        webViewClient: HiveWebViewClient,
        chromeClient: WebChromeClient? = null,
    ) {
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        webView.settings.defaultTextEncodingName = "UTF-8"
        webView.settings.domStorageEnabled = true
        webView.setPadding(0, 0, 0, 0)
        webView.webViewClient = webViewClient
        // A null chromeClient keeps whatever chrome client the view already has.
        chromeClient?.let {
            webView.webChromeClient = it
        }
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // LOAD_NO_CACHE fetches every load from the network instead of the HTTP cache.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }


    /**
     * 백버튼 처리
     * @return 처리 여부
     */
    internal open fun internalBackPressed(): Boolean {
        // Back first walks the page history. Both branches return true, so the caller always
        // treats the key as consumed.
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        progressBar?.visibility = View.GONE
        if (webView.isShown) {
            webView.stopLoading()
        }
        dismiss()
        return true
    }


    /**
     * 하이브 전용 scheme 처리
     * @param uri scheme
     * @return 처리 여부
     */
    open fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: $uri\n")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4WebViewDialog] \nhandleHiveScheme: ${uri.toString().length}\n")

        // When board stays true, the URI becomes select and the view closes. getpicture clears it
        // to keep the view open, openbrowser takes it from the close parameter, and "close" or any
        // other host leaves it true.
        var board = true
        when (uri.host) {
            "getpicture" -> {
                board = false
                // A missing type gives null, which matches neither branch below, so nothing is
                // launched. Only an exception falls back to "gallery".
                val type = try {
                    uri.getQueryParameter("type")
                } catch (e: Exception) {
                    e.printStackTrace()
                    "gallery"
                }
                val maxLongSize = try {
                    // A non-numeric value such as "abc" makes toInt throw, and the catch falls
                    // back to 500; a missing value also gives 500.
                    uri.getQueryParameter("maxLongSize")?.toInt() ?: 500
                } catch (e: Exception) {
                    e.printStackTrace()
                    500
                }
                val outputFileType = try {
                    uri.getQueryParameter("outputFileType") ?: "JPEG"
                } catch (e: Exception) {
                    e.printStackTrace()
                    "JPEG"
                }
                val quality = try {
                    uri.getQueryParameter("quality")?.toInt() ?: 100
                } catch (e: Exception) {
                    e.printStackTrace()
                    100
                }

                if (type == "camera") {
                    HivePicture.getPictureFromCamera(
                        maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                // The picture goes back to the page as a quoted string argument; a
                                // failed result or a null string sends ''.
                                this@AuthV4WebView.webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess) base64encodeString else null) ?: ""}')")
                            }
                        }
                    )
                } else if (type == "gallery") {
                    HivePicture.getPictureFromPhotoPicker(
                        maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                            override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                                this@AuthV4WebView.webView.loadUrl("javascript:window['native'].getPictureCallback('${(if (result.isSuccess) base64encodeString else null) ?: ""}')")
                            }
                        }
                    )
                }
            }

            "close" -> { // webview close
            }

            "openbrowser" -> {
                try {
                    // For example close=true launches the browser and then closes this view with
                    // the URI as select. Any failure to build or start the intent sets board to
                    // true, so the view closes.
                    board = uri.getBooleanQueryParameter("close", false)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.data = Uri.parse(uri.getQueryParameter("url"))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    board = true
                }
            }

            else -> {}
        }
        if (board) {
            select = uri.toString()
            dismiss()
        }
        // Returns true for every host, so routed scheme URLs never reach the base handler.
        return true
    }


    /**
     * 웹 이벤트 처리 핸들러
     */
    protected open inner class WebViewCallBack(schemeHandler: SchemeHandler) : HiveWebViewClient(schemeHandler) {
        // 로딩이 끝나지 않은 채 타임아웃이 지나면 화면을 닫는다
        private val timeoutHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (webViewTimeoutFlag) {
                    progressBar?.visibility = View.GONE
                    dismiss()
                }
            }
        }
        /**
         * Starts true and is cleared by onPageFinished or an error. Nothing shown sets it back to
         * true, so once a page finishes, later timeouts do nothing.
         */
        var webViewTimeoutFlag = true

        /**
         * 페이지 로딩 시작시 타임아웃 설정 처리
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageStarted: $url\n")
            progressBar?.visibility = View.VISIBLE
            // The delay is in milliseconds, for example a timeout of 30 gives 30000. Each page
            // start queues another message and none are removed.
            timeoutHandler.sendEmptyMessageDelayed(0, ConfigurationImpl.httpConnectTimeout * 1000L)
            super.onPageStarted(view, url, favicon)
        }

        /**
         * 페이지 로딩 완료시 타임아웃 처리
         */
        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4WebViewDialog] \nonPageFinished: $url\n")
            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4WebViewDialog] \nreceivedErrorEvent: $errorCode$description\n")
            // The error fields are stored before dismiss so that its posted callback sees them.
            webViewErrorCode = errorCode
            webViewDescription = description
            webViewFailingUrl = failingUrl

            webViewTimeoutFlag = false
            progressBar?.visibility = View.GONE
            dismiss()
        }
    }


    /**
     * scheme 핸들링 처리
     */
    private inner class AuthV4WebSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.iL(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent: $scheme\n")
            LoggerImpl.iR(AuthV4.TAG, "[AuthV4WebViewDialog] \nschemeEvent")
            try {
                // An exact match of the configured scheme and host closes the view with the full
                // URL as select. hive, c2shub or the configured scheme with another host go to
                // handleHiveScheme instead.
                if (this@AuthV4WebView.scheme == scheme.scheme && this@AuthV4WebView.host == scheme.host) {
                    select = scheme.url
                    dismiss()
                    return true
                } else if (scheme.scheme == "hive" || scheme.scheme == "c2shub" || scheme.scheme == this@AuthV4WebView.scheme) {
                    return this@AuthV4WebView.handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached for unmatched schemes or after an exception, so the base handler decides.
            return super.schemeEvent(view, scheme)
        }
    }
}
