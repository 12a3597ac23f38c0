/*
 * Runs a customer-support web page inside an Activity. Construction sets the layout, the close
 * button, the progress bar and a WebView; show() then picks a URL and dialog type from subPath and
 * posts account, language and optional chatbot data to that URL. AuthSocialWebViewClient drives
 * the progress bar and the screen orientation on each page load, and passes non-web links to
 * AuthSocialSchemeHandler. That handler serves picture and browser requests itself and opens other
 * links in external apps. Closing by button, back key or dismiss() reports a cancel result to
 * closeHandler on the main thread.
 */
package com.galvivo.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import androidx.core.widget.ContentLoadingProgressBar

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.HiveDialogType
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.protocol.UrlManager
import com.galvivo.service.R
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

import org.json.JSONObject

class AuthSocialView(
    private val activity: Activity,
    private val subPath: String,
    private val closeHandler: SocialHive.ShowHiveDialogDataListener
) {
    private val TAG = "AuthSocialView"
    /**
     * Set only in show(), which must run before loadUrlCI reads type.
     */
    private lateinit var type: HiveDialogType
    private lateinit var url: String

    private lateinit var closeButton: HiveAnimationButton
    private lateinit var webView: HiveWebView
    private lateinit var progressBar: ContentLoadingProgressBar
    /**
     * Replaced in init by the activity's requested orientation, so chatbot pages can force
     * portrait and later pages can restore it.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    private var closeParam: JSONObject? = null

    var viewResizer: ViewResizer? = null
    private var additionalInfo: String? = null

    /**
     * The primary constructor and init run first, so additionalInfo is stored after the views
     * exist but before show() reads it in loadUrlCI.
     */
    constructor(activity: Activity, subPath: String, additionalInfo: String?, closeHandler: SocialHive.ShowHiveDialogDataListener): this(activity, subPath, closeHandler) {
        this.additionalInfo = additionalInfo
    }

    /**
     * setContentView must come before onCreateView and onCreateWebView. Otherwise findViewById
     * finds nothing and assigning the non-null view fields fails.
     */
    init {
        activity.setContentView(R.layout.hive_authv4_social_dialog)
        viewResizer = ViewResizer(activity)
        // Captured before any page loads, so it holds the orientation from before this view
        // changed it.
        originOrientation = activity.requestedOrientation
        onCreateView()
        onCreateWebView()
    }

    fun show() {
        // The default joins the base URL and subPath with type INQUIRY. A subPath equal to
        // MYINQUIRY.value switches to the inquiry URL with type MYINQUIRY, which later adds the
        // INQUIRIES anchor. A subPath equal to INQUIRY.value uses the inquiry URL and keeps
        // INQUIRY.
        url = UrlManager.SocialWeb.undefinedRequest + subPath
        type = HiveDialogType.INQUIRY
        if(subPath == HiveDialogType.MYINQUIRY.value){
            type = HiveDialogType.MYINQUIRY
            url = UrlManager.CustomerCenter.inquiry
        }else if(subPath == HiveDialogType.INQUIRY.value){
            url = UrlManager.CustomerCenter.inquiry
        }
        loadUrlCI(url)
    }

    private fun onCreateView(){
        closeButton = activity.findViewById(R.id.closeButton)
        closeButton.setOnClickedListener(object: HiveAnimationButton.OnClickedListener{
            override fun onClick() {
                dismiss()
            }
        })
        progressBar = activity.findViewById(R.id.progressBar)
        // Starts hidden; the web client shows it on each page start and hides it on each page
        // finish.
        progressBar.hide()
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun onCreateWebView() {
        webView = activity.findViewById(R.id.webView)
        webView.webViewClient = AuthSocialWebViewClient()
        // Console output from the page goes only to the debug log; returning true marks each
        // message as handled.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                super.onConsoleMessage(consoleMessage)
                LoggerImpl.d(TAG, "ConsoleMessage message = ${consoleMessage?.message()}, line = ${consoleMessage?.lineNumber()}")
                return true
            }
        }
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            defaultTextEncodingName = "UTF-8"
            // LOAD_NO_CACHE makes each page load fetch from the network instead of the cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
    }


    private fun loadUrlCI(url: String) {
        // The body runs later from the WebView's message queue, so account and language values are
        // read when it runs, not when show() is called.
        webView.post{
            val data = JSONObject().apply {
                put(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
                put(HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)
                // defaultData must be JSON object text, or the JSONObject constructor throws
                // JSONException and no request is sent.
                put(HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))
                put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
                if(type == HiveDialogType.MYINQUIRY) put(HiveKeys.KEY_anchor,  "INQUIRIES")
                // With null additionalInfo nothing is added. For the chatbot subPath, an empty
                // string is sent as param "" and any other value must parse as a JSON object; the
                // whole chatbot object is then stored as a string. For other subPaths only
                // non-empty text is sent, as additionalInfo.
                additionalInfo?.let {
                    val isChatbot = (subPath == HiveDialogType.CHATBOT.value)
                    if (isChatbot) {
                        val chatbot = JSONObject().apply {
                            put(HiveKeys.KEY_action, "click_chatbot")
                            if (it.isEmpty()) put(HiveKeys.KEY_param, it) else {
                                put(HiveKeys.KEY_param, JSONObject(it))
                            }
                        }
                        put(HiveKeys.KEY_chatbot, chatbot.toString())
                    } else if (it.isNotEmpty()) {
                        put(HiveKeys.KEY_additionalInfo, it)
                    }
                }
                // When a user-engagement module is registered and has the expected type, it adds
                // its own fields to this same object before it is serialized.
                HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name)?.let { userEngagement ->
                    (userEngagement as? HiveUserEngagement)?.appendEventQueryParameters(this)
                }
            }
            // Kotlin's toByteArray() encodes the JSON text as UTF-8 for the POST body.
            webView.postUrlCI(url, data.toString().toByteArray())
        }
    }

    /**
     * Also carries the javascript: callbacks that return picture results to the page.
     */
    internal fun loadUrl(url: String) {
        LoggerImpl.d(TAG, "loadUrl() url = $url")
        webView.post {  webView.loadUrl(url) }
    }

    private fun showToast(message: String?){
        // Null or blank messages are dropped; runOnUiThread makes this callable from any thread.
        if(!message.isNullOrBlank()){
            activity.runOnUiThread{
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun dismiss(){
        // The guard keeps dismiss() from throwing UninitializedPropertyAccessException if webView
        // was never assigned.
        if(::webView.isInitialized){
            webView.stopLoading()
        }
        // The close result always uses code -6 with SocialHIVESocialDialogClosed, whatever
        // triggered it, and is posted so the listener runs on the main thread.
        Handler(Looper.getMainLooper()).post {
            closeHandler.onShowHiveDialogWithData(ResultAPI (-6, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"), closeParam)
        }
    }

    /**
     * Goes back one page when the WebView has history, otherwise closes. It returns true in both
     * cases, so the back event is always consumed.
     */
    fun onBackPressed(): Boolean{
        if(webView.canGoBackOrForward(-1)){
            webView.goBackOrForward(-1)
            return true
        }
        dismiss()
        return true
    }

    inner class AuthSocialSchemeHandler: HiveSchemeHandler() {
        /**
         * Returns false to let the WebView load the URL itself, and true when the URL was handled
         * here.
         */
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            return try {
                LoggerImpl.d(TAG, "schemeEvent url = ${scheme.url}")
                val uri = Uri.parse(scheme.url)
                val uriScheme = uri.scheme
                val query = uri.encodedQuery
                LoggerImpl.dL("schemeEvent uriScheme = $uriScheme, query = $query")
                val json = JSONObject()
                // The encoded query is split before decoding, so an encoded & or = inside a value
                // does not break pairs. For example, "type=camera&quality=80" gives
                // {"type":"camera","quality":"80"}. Parts without = are skipped, limit 2 keeps any
                // further = in the value, and a repeated key overwrites the earlier one.
                if(!query.isNullOrBlank()) {
                    query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().forEach {
                        val result = it.split("=".toRegex(), limit = 2).toTypedArray()
                        if (result.size == 2) {
                            json.put(Uri.decode(result[0]), Uri.decode(result[1]))
                        }
                    }
                }
                // Only the getpicture and openbrowser hosts of c2shub are answered here. Other
                // c2shub hosts and every non-web scheme fall through to the ACTION_VIEW intent
                // below.
                when(uriScheme) {
                    "http", "https" -> return false
                    "c2shub" -> {
                        val host = uri.host
                        val path = uri.path ?: ""
                        LoggerImpl.dL("schemeEvent host = $host, path = $path")
                        when (host) {
                            "getpicture" -> {
                                handleGetPictureScheme(json)
                                return true
                            }
                            "openbrowser" -> {
                                handleOpenBrowserScheme(json)
                                return true
                            }
                        }
                    }
                }
                // Other schemes and unhandled c2shub hosts are passed to an external app
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }
                // Returns true even when no app was found, so the WebView never tries to load the
                // custom scheme.
                true
            }
            catch(e: Exception) {
                // Any other failure, including one thrown inside the two handlers, returns false
                // so the WebView loads the URL itself.
                false
            }
        }

        private fun handleGetPictureScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleGetPictureScheme [$params]")
            LoggerImpl.dR(TAG, "handleGetPictureScheme")
            // Missing values default to gallery, 500, JPEG and 100. optInt also turns numeric
            // query strings such as "80" into numbers. A type other than camera or gallery starts
            // nothing and sends no callback.
            val type = params.optString("type", "gallery")
            val maxLongSize = params.optInt("maxLongSize", 500)
            val outputFileType = params.optString("outputFileType", "JPEG")
            val quality = params.optInt("quality", 100)

            if (type == "camera") {
                HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        // A failure or a null result is sent as an empty string, which the page
                        // must treat as no picture. The data is placed between single quotes in a
                        // javascript: URL.
                        val imageData = if (result.isSuccess && base64encodeString != null) {
                            base64encodeString
                        } else {
                            ""
                        }
                        loadUrl("javascript:window['native'].getPictureCallback('$imageData')")
                    }
                })
            } else if (type == "gallery") {
                HivePicture.getPictureFromPhotoPicker(maxLongSize, outputFileType, quality, object : HivePicture.HivePictureResultListener {
                    override fun onHivePictureResult(result: ResultAPI, base64encodeString: String?) {
                        val imageData = if (result.isSuccess && base64encodeString != null) {
                            base64encodeString
                        } else {
                            ""
                        }
                        loadUrl("javascript:window['native'].getPictureCallback('$imageData')")
                    }
                })
            }
        }

        private fun handleOpenBrowserScheme(params: JSONObject) {
            LoggerImpl.dL(TAG, "handleOpenBrowserScheme [$params]")
            LoggerImpl.dR(TAG, "handleOpenBrowserScheme")
            // A missing url gives an empty string. Only ActivityNotFoundException is caught here;
            // other exceptions reach schemeEvent's catch.
            val url = params.optString("url")
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showToast("Browser does not exist.")
            }
        }
    }

    inner class AuthSocialWebViewClient: HiveWebViewClient(AuthSocialSchemeHandler()) {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageStarted url = ${url}")
            // This runs on every page start, including redirects, and the next onPageFinished
            // hides the bar again.
            progressBar.show()
            // The URL is matched without its query or fragment. For example, if the original
            // orientation was landscape, a chatbot page sets portrait and the next non-chatbot
            // page restores landscape. When the original was portrait, the restore changes
            // nothing.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.requestedOrientation = originOrientation

            }
        }
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            LoggerImpl.d(TAG, "AuthSocialWebViewClient onPageFinished url = $url")
            progressBar.hide()
        }
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d(TAG, "AuthSocialWebViewClient receivedErrorEvent error($errorCode):$description}")
            // A load error only shows a toast; the dialog stays open.
            showToast("Error : $description")
        }
        private fun getUrlWithoutParameters(url: String): String {
            val uri = Uri.parse(url)
            return Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .build().toString()
        }
    }
}
