package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.putCI
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.adultconfirm.AdultCheck
import com.galvivo.service.databinding.HiveAuthv4AdultConfirmDialogBinding
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale

import org.json.JSONObject

/**
 * The private primary constructor only captures the activity and inflates the binding; the public
 * secondary constructors add the listener and optional player info.
 */
internal class AdultConfirmView private constructor(private val activity: Activity) {

    companion object {
        /**
         * Sent as the api parameter of the adult-check request.
         */
        const val API_NAME = "adult_auth_check"
        /**
         * Has two uses: as the server answer it means confirmation is needed, and as the page's
         * result field it means confirmation succeeded.
         */
        const val RET_ADULT_CONFIRM_SUCCESS = "Y"
        /**
         * A server answer of "N" is reported to the listener as success with the message "adult
         * confirm skip".
         */
        const val RET_ADULT_CONFIRM_AGAIN_SUCCESS = "N"
    }

    /**
     * The layout is inflated at construction but becomes the activity's content only when the
     * server answers "Y".
     */
    private val binding = HiveAuthv4AdultConfirmDialogBinding.inflate(activity.layoutInflater)

    // 리스너에 전달할 결과. 에러 코드 -99는 아직 결과가 없음을 뜻함
    private var result: ResultAPI = ResultAPI(-99, ResultAPI.Code.CommonUnknown, "")

    /**
     * Points to whichever of the two back buttons is visible. createBaseView sets it, so
     * convertWebViewHGoBackBtn may only run after that; it does, because it is called from
     * onPageFinished, which follows createBaseView.
     */
    private lateinit var gobackButton: HiveAnimationButton

    /**
     * Stays null until createWebView runs, so onBackPressed does nothing before the page is shown.
     */
    private var mWebView: WebView? = null
    private val schemeHandler = object : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[AdultConfirm] schemeEvent")

            var bSuccess = false

            try {
                val uri = Uri.parse(scheme.url)
                // This local shadows the Scheme parameter and holds only the URI scheme string.
                val scheme = uri.scheme
                val command = uri.host
                if (scheme == "c2s" && command == "adultAuthResult") {
                    // A missing parameter is stored as null, which dismiss() treats as a cancel.
                    queryParameterResult = uri.getQueryParameter("result")
                    queryParameterResultMsg = uri.getQueryParameter("result_msg")

                    LoggerImpl.d("[AdultConfirm] queryParameterResult : ${queryParameterResult ?: "null"}")
                    LoggerImpl.d("[AdultConfirm] queryParameterResultMsg : ${queryParameterResultMsg ?: "null"}")

                    // Handling returned data
                    // report the result to the listener
                    dismiss()
                    return true
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AdultConfirm] schemeEvent error: $e")
            }

            // Any other URL, or a URL that throws while parsing, yields false.
            return bSuccess
        }
    }

    /**
     * If listener is null, this returns early and leaves the listener unset, so every result of
     * show() and dismiss() goes unreported.
     */
    constructor(activity: Activity, listener: Auth.AuthAdultConfirmListener?): this(activity) {
        LoggerImpl.d("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w("[AdultConfirm] show - listener is null")
            return
        }
        playerInfo = null
        this.listener = listener
    }

    /**
     * The playerInfo given here supplies the id and token for the WebView POST body instead of the
     * account's vid and token.
     */
    constructor(activity: Activity, playerInfo: AuthV4.PlayerInfo, listener: Auth.AuthAdultConfirmListener?) : this(activity) {
        LoggerImpl.d("[AdultConfirm] create")
        if (listener == null) {
            LoggerImpl.w(null, "[AdultConfirm] show - listener is null")
            return
        }
        this.playerInfo = playerInfo
        this.listener = listener
    }

    /**
     * Created on the main thread when the confirmation view is shown, and null before that.
     */
    var viewResizer: ViewResizer? = null

    // region variable
    private var playerInfo: AuthV4.PlayerInfo? = null
    private var listener : Auth.AuthAdultConfirmListener? = null
    private var queryParameterResult: String? = null
    private var queryParameterResultMsg: String? = null
    /**
     * Lets only the first dismiss() report a result. Nothing resets it, so an instance reports
     * from dismiss() at most once.
     */
    private var dismissed = false
    // endregion

    // region method
    fun show() {
        // The request carries app, device, country, account and session identifiers plus the
        // server id.
        Protocol { AdultCheck() }.apply {
            setParam(HiveKeys.KEY_api, API_NAME)
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            setParam(HiveKeys.KEY_appversion, Android.appVersion)
            setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
            setParam(HiveKeys.KEY_country, Android.getCountry())
            setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
            setParam(HiveKeys.KEY_vid_sessionkey, HiveLifecycle.account.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
            setParam(HiveKeys.KEY_world, ConfigurationImpl.serverId)
        }.request {
            // Every branch except the "Y" case sets result to a final value, which the post at the
            // end of the callback delivers.
            if (it.response.isSuccess) {
                val responseResult = it.response.adultConfirmResult
                val responseMsg = it.response.adultConfirmResultMsg
                // optString returns "" when auth_url is absent, so the WebView may be given an
                // empty URL.
                val webUrl = it.response.contentJSONObject.optString("auth_url")

                // A null or blank answer is reported as -8, AuthInvalidServerResponse.
                if (responseResult.isNullOrBlank()) {
                    LoggerImpl.w("[AdultConfirm] httpClientResponse error")
                    result = ResultAPI (
                        -8,
                        ResultAPI.Code.AuthInvalidServerResponse,
                        "httpClientResponse error : responseResult is null"
                    )
                } else {
                    // 결과가 Y이면 본인인증 웹뷰를 띄움
                    val retResult = responseResult.uppercase(Locale.US)
                    if (retResult == RET_ADULT_CONFIRM_SUCCESS) {
                        LoggerImpl.d("[AdultConfirm] responseResult success")

                        val jsonBody = JSONObject().putCI()
                        try {
                            val playerIdValue: String
                            val playerTokenValue: String

                            // The id and token come from playerInfo when it was supplied;
                            // otherwise they come from the lifecycle account, with a null vid or
                            // token becoming "".
                            playerInfo.let { playerInfo ->
                                if (playerInfo == null) {
                                    with(HiveLifecycle.account) {
                                        playerIdValue = this.vid ?: ""
                                        playerTokenValue = this.accessToken ?: ""
                                    }
                                } else {
                                    playerIdValue = playerInfo.playerId.toString()
                                    playerTokenValue = playerInfo.playerToken
                                }
                            }

                            jsonBody.put("appid", ConfigurationImpl.appId)
                            jsonBody.put("vid", playerIdValue)
                            jsonBody.put("vid_sessionkey", playerTokenValue)
                        } catch (e: Exception) {
                            LoggerImpl.w(null, "[AdultConfirm] show - invalid user.")
                            result = ResultAPI(
                                -9,
                                ResultAPI.Code.AuthInvalidUser,
                                "[AdultConfirm] invalid user."
                            )

                            Handler(Looper.getMainLooper()).post{
                                listener?.let { listener ->
                                    listener.onAuthAdultConfirm(result)
                                }
                            }

                            return@request
                        }

                        // 본인인증 웹뷰 생성및 리소스 다운받기
                        Handler(Looper.getMainLooper()).post {
                            LoggerImpl.d("[AdultConfirm] create view")
                            // Replaces the activity's whole content view with the confirmation
                            // layout.
                            activity.setContentView(binding.root)
                            viewResizer = ViewResizer(activity)

                            // createBaseView must run before createWebView so that gobackButton is
                            // initialised before the first onPageFinished.
                            createBaseView()
                            createWebView(
                                webUrl,
                                jsonBody.toString()
                            )
                        }
                    } else if (retResult == RET_ADULT_CONFIRM_AGAIN_SUCCESS) {
                        // The player needs no new confirmation, so the callback reports success
                        // right away.
                        LoggerImpl.d(null, "[AdultConfirm] onRequestNetworkTaskListener skip")
                        result = ResultAPI(0, ResultAPI.Code.Success, "adult confirm skip")
                    } else {
                        // Any answer other than Y or N is reported as -8, using the server's own
                        // message.
                        LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener failed")
                        result = ResultAPI (
                            -8,
                            ResultAPI.Code.AuthServerResponseNotSuccessful,
                            responseMsg
                        )
                    }
                }
            } else {
                // A failed request is reported as -5, AuthNetworkErrorRequestAdultConfirm.
                LoggerImpl.w(null, "[AdultConfirm] onRequestNetworkTaskListener network error")
                result = ResultAPI(
                    -5,
                    ResultAPI.Code.AuthNetworkErrorRequestAdultConfirm,
                    "[AdultConfirm] onRequestNetworkTaskListener network error"
                )
            }

            // In the "Y" branch result keeps -99, so nothing is reported here; the report then
            // comes from dismiss() once the page or the user ends the flow.
            Handler(Looper.getMainLooper()).post{
                if (result.errorCode != -99) {
                    listener?.let { listener ->
                        listener.onAuthAdultConfirm(result)
                    }
                }
            }
        }
    }

    /**
     * Always returns true, so the back press is consumed even before a WebView exists. It steps
     * back through page history while there is any and dismisses once there is none.
     */
    fun onBackPressed(): Boolean {
        LoggerImpl.d("[AdultConfirm] onBackPressed")
        mWebView?.let {
            if (it.canGoBack()) {
                it.goBack()
            } else {
                dismiss()
            }
        }
        return true
    }

    fun dismiss() {
        LoggerImpl.d("[AdultConfirm] dismiss")
        // The work is posted to the main thread because the scheme callback and button clicks call
        // dismiss(), and the listener is invoked inside.
        Handler(Looper.getMainLooper()).post {
            if (dismissed) return@post
            dismissed = true
            // TextUtils.equals returns false for a null result, so a missing field counts as
            // failure. For example, result "Y" with an empty message gives (0, Success,
            // "authorization success"), while result "N" with message "age" gives (-6,
            // AuthUserCanceled, "age").
            if (TextUtils.equals(RET_ADULT_CONFIRM_SUCCESS, queryParameterResult)) {
                LoggerImpl.d(null, "[AdultConfirm] authorization success")
                if (TextUtils.isEmpty(queryParameterResultMsg)) {
                    queryParameterResultMsg = "authorization success"
                }
                result = ResultAPI(0, ResultAPI.Code.Success, queryParameterResultMsg)
            } else {
                LoggerImpl.d(null, "[AdultConfirm] authorization failed")
                if (TextUtils.isEmpty(queryParameterResultMsg)) {
                    queryParameterResultMsg = "user canceled"
                }
                result = ResultAPI(
                    -6,
                    ResultAPI.Code.AuthUserCanceled,
                    queryParameterResultMsg
                )
            }

            // This is the only report for the WebView path, and the dismissed flag keeps it to
            // one.
            listener?.let {
                it.onAuthAdultConfirm(result)
            }

            // Clearing the fields leaves no page result behind once it has been reported.
            queryParameterResult = null
            queryParameterResultMsg = null
        }
    }

    /**
     * The close button ends the flow through dismiss(), the inactive back button starts as the
     * current one, and the spinner stays hidden until the first page starts.
     */
    private fun createBaseView() {
        binding.hiveAdultConfirmCloseBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        binding.hiveAdultConfirmGobackDeactiveBtn.apply {
            setActionUpEventType(HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION)
            gobackButton = this
        }

        binding.hiveAdultConfirmWebviewSpinner.hide()
    }

    /**
     * Makes the visible back button match the WebView history. With no history it shows the
     * inactive button, and with history it shows the active one wired to goBack(). The buttons are
     * compared by view id.
     */
    private fun convertWebViewHGoBackBtn() {
        val webView = mWebView ?: return
        if (webView.canGoBack().not()) {
            // The switch happens only when the active button is current, so repeated calls with
            // empty history change nothing.
            if (gobackButton.id == binding.hiveAdultConfirmGobackBtn.id) {
                LoggerImpl.i(null, "[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set deactive")
                gobackButton.visibility = View.INVISIBLE

                binding.hiveAdultConfirmGobackDeactiveBtn.visibility = View.VISIBLE
                gobackButton = binding.hiveAdultConfirmGobackDeactiveBtn
            }
            return
        }

        if (gobackButton.id == binding.hiveAdultConfirmGobackDeactiveBtn.id) {
            LoggerImpl.i(null, "[AdultConfirm] convertWebViewHGoBackBtn, gobackButton set active")
            gobackButton.visibility = View.INVISIBLE

            binding.hiveAdultConfirmGobackBtn.apply {
                visibility = View.VISIBLE
                // The listener captures the webView from this call, and clicking it steps back one
                // page.
                setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        webView.goBack()
                    }
                })
                setActionUpEventType(HiveAnimationButton.ActionUpAnimationType.USE_OFF_ANIMATION)
            }
            gobackButton = binding.hiveAdultConfirmGobackBtn
        }
    }

    /**
     * Sets up a full-size WebView with JavaScript on and no cache, then loads the authentication
     * URL with the JSON body as POST data.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(strURL: String, postString: String) {
        binding.hiveAdultConfirmWebview.apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            // A scale of 0 leaves the initial zoom to the WebView default; together with overview
            // mode and the wide viewport, the page fits the screen width.
            setInitialScale(0)
            setPadding(0, 0, 0, 0)
            settings.apply {
                loadWithOverviewMode = true
                builtInZoomControls = true
                useWideViewPort = true
                javaScriptEnabled = true
                cacheMode = WebSettings.LOAD_NO_CACHE
            }
            webViewClient = WebViewCallBack(activity)
            webChromeClient = object : WebChromeClient() {
                // Shows page alerts as a native dialog. The dialog cannot be cancelled, so the
                // page stays blocked until OK calls result.confirm().
                override fun onJsAlert(
                    view: WebView,
                    url: String,
                    message: String,
                    result: JsResult
                ): Boolean {
                    LoggerImpl.dL(null, "[AdultConfirm] onJsAlert: $message")
                    LoggerImpl.dR(null, "[AdultConfirm] onJsAlert")

                    AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            result.confirm()
                        }
                        .setCancelable(false)
                        .create()
                        .show();

                    return true;
                }
            }

            // The body is sent as UTF-8 bytes; if encoding yields no bytes, the URL is loaded with
            // a plain GET and no body.
            var byteArray: ByteArray? = null
            try {
                byteArray = postString.toByteArray(Charset.forName("UTF-8"))
            } catch (e: UnsupportedEncodingException) {
                LoggerImpl.w(null, "[AdultConfirm] showWebView error: $e")
            }

            if (byteArray != null) {
                postUrl(strURL, byteArray)
            } else {
                loadUrl(strURL)
            }
        }

        // Published only after loading has begun, which is when onBackPressed and the back buttons
        // start acting on it.
        mWebView = binding.hiveAdultConfirmWebview
    }

    /**
     * Passes schemeHandler to HiveWebViewClient so that c2s links reach this view. It shows the
     * spinner when a page starts and hides it when the page finishes or fails.
     */
    inner class WebViewCallBack(var context: Context) : HiveWebViewClient(schemeHandler) {

        override fun onLoadResource(view: WebView, url: String) {
            LoggerImpl.d("[AdultConfirm] onLoadResource url : $url")
            super.onLoadResource(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d(null, "[AdultConfirm] onPageStarted url : $url")
            binding.hiveAdultConfirmWebviewSpinner.show()
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d("[AdultConfirm] onPageFinished url: $url")
            // History changes on each navigation, so the back button state is refreshed after
            // every finished page.
            convertWebViewHGoBackBtn()
            binding.hiveAdultConfirmWebviewSpinner.hide()
        }

        override fun receivedErrorEvent(
            view: WebView,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            LoggerImpl.w("[AdultConfirm] receivedErrorEvent errorCode: $errorCode, $description, failingUrl: $failingUrl")
            binding.hiveAdultConfirmWebviewSpinner.hide()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // Only main-frame HTTP errors hide the spinner; failed subresources leave the page
            // loading state unchanged.
            if (request.isForMainFrame) {
                // Only for present main url
                LoggerImpl.d("[AdultConfirm] onReceivedHttpError statusCode: ${errorResponse.statusCode}, failingUrl: ${request.url}")
                binding.hiveAdultConfirmWebviewSpinner.hide()
            }

            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.d("[AdultConfirm] onReceivedSslError errorCode: ${error.primaryError}, failingUrl: ${error.url}")
            binding.hiveAdultConfirmWebviewSpinner.hide()
            // After the spinner is hidden, HiveWebViewClient decides how to handle the SSL error.
            super.onReceivedSslError(view, handler, error)
        }
    }
    // endregion
}
