/*
 * Turns the host activity into a full-screen web dialog for the social login and account pages.
 * The constructor inflates the layout, sizes the native top bar and hides the window until a page
 * is ready. show() posts a form body with account, cookie and language data to the stored URL.
 * Pages reply by navigating to c2shub URLs, which SocialWebSchemeHandler parses into a JSONObject
 * and routes to a handler chosen by host and path. Handlers store session values, call provider
 * adapters and answer the page by loading javascript: URLs, or leave a closeParam payload and call
 * dismiss(). dismiss() maps that payload's error_code to a ResultAPI for the close listener.
 */
package com.galvivo.social

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.ViewResizer
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import kotlin.math.floor

import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance replaces its activity's content view. url must be set by one of the url-taking
 * constructors before show() is called.
 */
class SocialDialog {
    /**
     * When true, the window is revealed as soon as loading starts. When false, it stays hidden
     * until a page finishes, and a load error dismisses it instead.
     */
    private val shouldShow: Boolean
    val activity: Activity
    /**
     * Receives the result from dismiss(); when null, dismiss reports nothing.
     */
    private val closeHandler: SocialHive.ShowHiveDialogDataListener?

    private var isDismissing = false

    private lateinit var topLayout: RelativeLayout
    private lateinit var bottomLayout: RelativeLayout
    private lateinit var webView : HiveWebView
    private lateinit var spinner : ProgressBar
    private lateinit var closeButton : ImageView
    private lateinit var closeButtonText : TextView
    private lateinit var closeButtonTextAnimation : ColorAnimation
    private lateinit var closeButtonAnimation : ColorAnimation
    /**
     * Only the login2 constructor sets this. When true, the bars get a translucent black
     * background over a transparent WebView.
     */
    private var isClear = false
    /**
     * Replaced in the constructor by the activity's requested orientation, and restored when the
     * WebView leaves the chatbot page, which forces portrait.
     */
    private var originOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
    var viewResizer: ViewResizer?
    private var socialRootView: LinearLayout? = null
    private var additionalJsonData: JSONObject? = null

    /**
     * Only the url-taking constructors set this. show() reads it, so it must be set before the
     * dialog is shown.
     */
    private lateinit var url : String
    /**
     * With CHATBOT, additionalInfo is wrapped in a chatbot object in the posted body; with any
     * other type it is posted as-is when non-empty.
     */
    private var hiveDialogType = SocialHive.HiveDialogType.HOME
    private var additionalInfo : String? = null
    /**
     * Payload a scheme handler leaves for dismiss(). Its error_code picks the ResultAPI, and null
     * means the user closed the dialog.
     */
    private var closeParam : JSONObject? = null

    /**
     * Base constructor that the others delegate to; it does all the view wiring, so their bodies
     * run after the layout exists.
     */
    constructor(activity: Activity, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) {
        this.activity = activity
        this.shouldShow = shouldShow
        this.closeHandler = closeHandler

        val id = com.galvivo.ui.Resource.getLayoutId(activity, "social_dialog")
        // Replacing the activity's content with the dialog layout is why every view lookup below
        // must come after this call.
        activity.setContentView(id)
        this.viewResizer = ViewResizer(activity)
        // The root is nullable and is hidden and shown together with the window's decor view.
        socialRootView = activity.findViewById(com.galvivo.ui.Resource.getViewId(activity, "social_dialog_root"))

        topLayout = activity.findViewById(com.galvivo.ui.Resource.getViewId(activity, "social_DialogTopBar"))
        bottomLayout = activity.findViewById(com.galvivo.ui.Resource.getViewId(activity, "social_DialogBottomWebview"))
        spinner = activity.findViewById(com.galvivo.ui.Resource.getViewId(activity, "social_HiveSpinner"))
        webView = activity.findViewById(com.galvivo.ui.Resource.getViewId(activity, "social_HiveWebview"))
        closeButton = activity.findViewById(com.galvivo.ui.Resource.getViewId(activity, "social_BackToGameArrow"))
        closeButtonText = activity.findViewById(com.galvivo.ui.Resource.getViewId(activity, "social_BackToGame"))
        // Sizes the bar once for the current display; later display changes arrive through
        // DummyView.
        updateNativeTopBar()

        // An empty view attached only so it receives onConfigurationChanged and can resize the top
        // bar.
        activity.addContentView(
            DummyView(activity),
            RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // Saved so that leaving the chatbot page can undo the forced portrait orientation.
        originOrientation = activity.requestedOrientation
        // Semi-transparent white and black, alpha 117 of 255, used as the pressed-state colours
        // for the text and the arrow.
        val bg = Color.argb(117, 255, 255, 255)
        val bg2 = Color.argb(117, 0, 0, 0)

        closeButtonTextAnimation = ColorAnimation(closeButtonText, Color.WHITE, bg, 150)
        closeButtonAnimation = ColorAnimation(closeButton, Color.TRANSPARENT, bg2, 150)
        // The text and the arrow share onCloseButtonTouch, so the two views act as one close
        // button.
        closeButtonText.setOnTouchListener { view, motionEvent ->
            onCloseButtonTouch(motionEvent, 150)
        }

        // The arrow reports x relative to its own left edge. Adding the gap between the arrow's
        // and the text's left edges makes x relative to the text, which is the frame's left edge.
        // Example: with the text at left 100 and the arrow at left 180, a touch at x 5 becomes 85
        // and is tested at 185.
        closeButton.setOnTouchListener { view, motionEvent ->
            motionEvent.setLocation(
                motionEvent.x + (closeButton.left - closeButtonText.left), motionEvent.y
            )
            onCloseButtonTouch(motionEvent, 150)
        }

        // SocialWebViewClient routes every navigation through SocialWebSchemeHandler and drives
        // the spinner, the orientation and the reveal.
        webView.setWebViewClient(SocialWebViewClient())
        webView.setWebChromeClient(object : WebChromeClient() {})
        webView.setVerticalScrollbarOverlay(true)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = "UTF-8"
        settings.saveFormData = false
        // LOAD_NO_CACHE sends every page request to the network instead of reusing cached copies.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val window = activity.window
        // The whole window stays GONE until showWebView(), so nothing is visible while the first
        // page loads.
        if (window != null) {
            window.attributes.windowAnimations = android.R.style.Animation_Dialog
            val content = window.decorView
            content.visibility = View.GONE
            // ADJUST_RESIZE shrinks the window when the soft keyboard opens, which keeps page form
            // fields visible.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            socialRootView?.visibility = View.GONE
        }

        LoggerImpl.i("SocialDialog setTransparentUI() call")
        // isClear is still false at this point, so this call only logs; the login2 constructor
        // calls it again after setting the flag.
        setTransparentUI()
    }

    /**
     * Sets only the URL; the dialog stays in HOME mode with no additional info.
     */
    constructor(activity: Activity, url: String, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(
        activity,
        shouldShow,
        closeHandler
    ) {
        this.url = url
    }

    // login2
    constructor(activity: Activity, url: String, shouldShow: Boolean, isClear: Boolean ,closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(
        activity,
        shouldShow,
        closeHandler
    ) {
        this.url = url
        this.isClear = isClear
        // Repeated because the delegated constructor ran before isClear was assigned.
        setTransparentUI()
    }

    /**
     * Type and info are assigned before show() can run, so loadUrlCI sees them when it builds the
     * body.
     */
    constructor(activity: Activity, url: String, hiveDialogType: SocialHive.HiveDialogType, additionalInfo: String?, shouldShow: Boolean, closeHandler: SocialHive.ShowHiveDialogDataListener?) : this(
        activity,
        url,
        shouldShow,
        closeHandler
    ) {
        this.hiveDialogType = hiveDialogType
        this.additionalInfo = additionalInfo
    }

    /**
     * Alpha 0xcc is 204 of 255, so the bars are mostly opaque black while the transparent WebView
     * lets the page show through.
     */
    private fun setTransparentUI(){
        if(isClear){
            LoggerImpl.i("SocialDialog, set alpha (login page)")
            topLayout.setBackgroundColor(Color.BLACK)
            topLayout.background.setAlpha(0xcc)
            webView.setBackgroundColor(Color.TRANSPARENT)
            bottomLayout.setBackgroundColor(Color.BLACK)
            bottomLayout.background.setAlpha(0xcc)
        } else {
            LoggerImpl.i("SocialDialog, set alpha (login page) isClear false")
        }
    }

    /**
     * Returns true for down, move, up and cancel, so the view keeps receiving the gesture; any
     * other action returns false. The frame spans from the text's top-left corner to the arrow's
     * bottom-right corner. Touch coordinates are offset from the frame's top-left because both
     * listeners supply x relative to the text.
     */
    private fun onCloseButtonTouch(motionEvent: MotionEvent, delay: Long): Boolean {
        val nativeBarFrame =
            Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)

        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_MOVE -> {
                // Sliding out of the frame reverses the pressed colour, and sliding back in
                // applies it again.
                if (nativeBarFrame.contains(
                        nativeBarFrame.left + motionEvent.x.toInt(),
                        nativeBarFrame.top + motionEvent.y.toInt()
                    )
                ) {
                    closeButtonTextAnimation.startChangeAnimation()
                    closeButtonAnimation.startChangeAnimation()
                } else {
                    closeButtonTextAnimation.startReverseAnimation()
                    closeButtonAnimation.startReverseAnimation()
                }
            }
            MotionEvent.ACTION_UP -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
                // Only a release inside the frame closes the dialog; a release outside just clears
                // the highlight.
                if (nativeBarFrame.contains(
                        nativeBarFrame.left + motionEvent.x.toInt(),
                        nativeBarFrame.top + motionEvent.y.toInt()
                    )
                ) {
                    // Dismiss waits for the same value that was passed to both animations, so the
                    // reverse colour change can start first.
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            this.dismiss()
                        },
                        delay
                    )
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
            }
            else -> return false
        }

        return true
    }

    /**
     * Steps back one entry in the WebView history when possible and otherwise closes. Always
     * returns true, reporting the press as handled.
     */
    fun onBackPressed(): Boolean {
        if (webView?.canGoBackOrForward(-1) == true) {
            webView?.goBackOrForward(-1)
        } else {
            dismiss()
        }
        return true
    }

    /**
     * Posts a form body instead of a plain GET, so account and device data go in the request body
     * rather than the URL. A Repayment completion calls this again with the same url.
     */
    private fun loadUrlCI(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        // The body is built inside the posted block, so it reads account and flag values at run
        // time rather than at call time.
        webView.post(Runnable {
            val obj = JSONObject()
            put(obj, HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            put(obj, HiveKeys.KEY_vid_type, HiveLifecycle.account.vidType)

            // HiveGraph.defaultData is parsed into a JSONObject and nested under the cookies key.
            put(obj, HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))

            put(obj, HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            put(obj, HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())

            // A null additionalInfo adds nothing. An empty one matters only for CHATBOT, where it
            // is sent as an empty string parameter.
            if (additionalInfo != null) {
                if (hiveDialogType == SocialHive.HiveDialogType.CHATBOT) {
                    val chatbot = JSONObject()
                    put(chatbot, HiveKeys.KEY_action, "click_chatbot")
                    // Non-empty chatbot info must be JSON object text, because the JSONObject
                    // constructor throws JSONException for anything else.
                    if (additionalInfo?.length == 0) {
                        put(chatbot, HiveKeys.KEY_param, additionalInfo)
                    } else {
                        put(chatbot, HiveKeys.KEY_param, JSONObject(additionalInfo))
                    }
                    // The chatbot object is stored as its JSON text, not as a nested object.
                    put(obj, HiveKeys.KEY_chatbot, chatbot.toString())
                } else {
                    if (additionalInfo!!.isNotEmpty()){
                        put(obj, HiveKeys.KEY_additionalInfo, additionalInfo)
                    }
                }
            }

            // Only the login page gets is_show_guest, taken from the flag that
            // setAdditionalPostData sets.
            if (url == UrlManager.SocialWeb.login) {
                obj.put("is_show_guest", SocialHiveImpl.guestLoginButton)
            }

            (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement)?.appendEventQueryParameters(obj)

            // Kotlin's toByteArray encodes the JSON as UTF-8 by default.
            webView.postUrlCI(url, obj.toString().toByteArray())
        })
    }

    /**
     * Used for plain page loads and for every javascript: call that returns results to the page.
     * Queuing on the WebView lets provider callbacks call it from any thread.
     */
    private fun loadUrl(url: String) {
        LoggerImpl.d("loadUrl [$url]")
        webView.post(Runnable { webView.loadUrl(url) })
    }

    /**
     * Posting to the main looper lets callers on any thread open the dialog.
     */
    fun show() {
        Handler(Looper.getMainLooper()).post{
            internalShow()
        }
    }

    /**
     * When shouldShow is false, the reveal waits for onPageFinished.
     */
    private fun internalShow() {
        loadUrlCI(url)
        if (shouldShow) {
            showWebView()
        }
    }

    /**
     * Does nothing once dismiss() has started, so a page that finishes late cannot re-show a
     * closing dialog.
     */
    private fun showWebView() {
        if (!isDismissing){
            activity.window?.decorView.let {
                it?.visibility = View.VISIBLE
            }
            socialRootView?.visibility = View.VISIBLE
        }
    }

    /**
     * Several paths reach this: the close button, back, the schemes and load errors. Each call
     * stops loading and posts its own report to the listener.
     */
    fun dismiss() {
        isDismissing = true
        webView.stopLoading()

        LoggerImpl.d("runCloseCallback")
        Handler(Looper.getMainLooper()).post{
            // Without a listener, nothing is reported.
            closeHandler?:return@post
            if (closeParam != null) {
                // optInt also parses numeric strings, so an error_code of "1801" taken from a
                // query string maps the same way as the number 1801. A missing or non-numeric code
                // gives -1 and falls to the generic failure result -99.
                when (closeParam?.optInt("error_code", -1)) {
                    // 0 is success: the listener gets code 0 with Success and the full payload.
                    0 ->
                        closeParam.let {
                            closeHandler.onShowHiveDialogWithData(ResultAPI(0, ResultAPI.Code.Success, ""), closeParam)
                        }
                    // A payload carrying RefundUser's own numeric value is reported back as
                    // RefundUser with code 0.
                    ResultAPI.Code.RefundUser.value ->
                        closeHandler.onShowHiveDialogWithData(ResultAPI(0, ResultAPI.Code.RefundUser, ""), closeParam)
                    // 1801 becomes AuthInvalidUser with code -16. -12000, which the login and bind
                    // handlers set when the Repayment step has no module, becomes
                    // CommonLibraryMissing with code -13.
                    1801 ->
                        closeHandler.onShowHiveDialogWithData(ResultAPI(-16, ResultAPI.Code.AuthInvalidUser, ""), closeParam)
                    -12000 ->
                        closeHandler.onShowHiveDialogWithData(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment"), closeParam)
                    else ->
                        closeHandler.onShowHiveDialogWithData(ResultAPI(-99, ResultAPI.Code.SocialResponseFailDismissDialog, ""), closeParam)
                }
            } else {
                // No payload means no handler recorded one, and that is treated as the user
                // closing the dialog.
                closeHandler.onShowHiveDialogWithData(ResultAPI(-6, ResultAPI.Code.SocialHIVESocialDialogClosed, "User Cancel"), null)
            }
        }
}

    // Recomputes the native top bar size when the configuration changes.
    inner class DummyView ( context: Context) : View(context) {
        /**
         * A View gets this callback only while attached, which is why the constructor adds this
         * view to the content.
         */
        override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
            super.onConfigurationChanged(newConfig)
            LoggerImpl.d("DummyView onConfigurationChanged")
            updateNativeTopBar()
        }
    }

    /**
     * Scales a design size to the device. The display width in dp picks a divisor from a
     * breakpoint table, with separate breakpoints for landscape and portrait. Non-text sizes are
     * floored and converted from dp to pixels; text sizes are only rounded. Example: portrait, 411
     * dp wide, density 2.625, size 68 gives 68 / 1.7777778 = 38.25, floored to 38, then 38 × 2.625
     * = 99.75, rounded to 100 px.
     */
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        var result = 0f

        val metrics = activity.resources.displayMetrics
        // In multi-window mode, the activity's own window size is used instead of the full
        // physical display.
        var realDisplay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode) {
            Android.getDisplaySize(activity)
        } else {
            Android.getRealDisplaySize(activity)
        }

        val displayWidth = realDisplay.x / metrics.density
        val displayHeight = realDisplay.y / metrics.density
        // Landscape means wider than tall. At 1024 dp or more the size is used unchanged, and
        // below 568 dp it is halved.
        if(displayWidth > displayHeight) {
            result =
                if(displayWidth < 1024f) {
                    if(displayWidth < 768f) {
                        if(displayWidth < 736f) {
                            if(displayWidth < 640f) {
                                if(displayWidth < 568f) {
                                    size / 2f
                                } else {
                                    size / 1.6901408f
                                }
                            } else {
                                size / 1.5f
                            }
                        } else {
                            size / 1.3043479f
                        }
                    } else {
                        size / 1.25f
                    }
                } else {
                    size / 1f
                }
        } else {
            // Portrait compares the narrow side. At 640 dp or more the size is used unchanged, and
            // below 360 dp it is halved.
            result =
                if(displayWidth < 640f) {
                    if(displayWidth < 600f) {
                        if(displayWidth < 480f) {
                            if(displayWidth < 414f) {
                                if(displayWidth < 360f) {
                                    size / 2f
                                } else {
                                    size / 1.7777778f
                                }
                            } else {
                                size / 1.5458937f
                            }
                        } else {
                            size / 1.3333334f
                        }
                    } else {
                        size / 1.0666667f
                    }
                } else {
                    size / 1f
                }
        }

        // Example for text: size 28 at 411 dp portrait gives 15.75, which rounds to 16.
        val value: Int = Math.round(
            if (!isText) {
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    floor(result.toDouble()).toInt().toFloat(),
                    metrics
                )
            } else {
                result
            }
        )

        return value
    }

    /**
     * Runs from the constructor and from DummyView. Each size is recomputed from the current
     * display rather than adjusted from the previous values.
     */
    private fun updateNativeTopBar() {
        var layer = topLayout.layoutParams
        layer.height = setTopBarSize(68, false)

        layer = (closeButton.layoutParams as RelativeLayout.LayoutParams)
        layer.width = setTopBarSize(16, false)
        layer.height = setTopBarSize(26, false)
        layer.rightMargin = setTopBarSize(20, false)

        layer = (closeButtonText.layoutParams as RelativeLayout.LayoutParams)
        layer.rightMargin = setTopBarSize(10, false)

        // TextView.textSize takes sp, which is why the text branch of setTopBarSize skips the
        // dp-to-pixel conversion.
        closeButtonText.textSize = (setTopBarSize(28, true)).toFloat()

        topLayout.invalidate()
    }

    // region Scheme handler 
    private fun handleLaunchAppScheme(data: JSONObject) {
        LoggerImpl.d("handleLaunchAppScheme params=$data")
        val appid: String = data.optString("appid", null) ?: return
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(appid + "://")
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            val downloadurl = data.optString("downloadurl", null) ?: return
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(downloadurl)
                activity.startActivity(intent)
            } catch (exx: ActivityNotFoundException) {
                showToast("Application does not exist.")
            }
        }
    }

    /**
     * SENDTO with a bare sms: URI leaves the recipient to the user. A missing body becomes an
     * empty string through optString.
     */
    private fun handleSendSMSScheme(data: JSONObject) {
        LoggerImpl.d("handleSendSMSScheme params=$data")
        val body = data.optString("body")
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse("sms:")
            intent.putExtra("sms_body", body)
            activity.startActivity(intent)
        } catch (e : ActivityNotFoundException) {
            showToast("Application does not exist.")
        }
    }

    /**
     * Keeps data as closeParam, so whichever path ends the dialog reports this payload. Stores the
     * uid, session token and peppermint and clears the guest values before onC2SModuleLogin runs.
     * When that call returns true and error_code is "2300", the Repayment module runs and reloads
     * the login page afterwards. Otherwise a redirect_uri keeps the dialog open on a server page,
     * a listed China-market service runs the real-name check, and anything else syncs cookies and
     * dismisses.
     */
    private fun handleLoginScheme(data: JSONObject){
        LoggerImpl.d("handleLoginScheme [$data]")
        closeParam = data
        checkServerToast(data)

        enableWebContentsDebugging()

        // Read as text and compared with "2300" below; defaults to "0" when absent.
        val errorCode = data.optString("error_code", "0")
        val uid = data.optString("uid")
        val sessionToken = data.optString("sessionkey")
        val peppermint = data.optString("peppermint")

        Property.INSTANCE.setValue(SocialKeys.UID, uid)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")
        AuthImpl.peppermintCurrentUid = uid
        AuthImpl.peppermintCurrentSession = sessionToken

        LoggerImpl.dL("SocialDialog handleLoginScheme, uid : $uid")
        LoggerImpl.dL("SocialDialog handleLoginScheme, sessionToken received : ${sessionToken.isNotEmpty()}")
        LoggerImpl.dL("SocialDialog handleLoginScheme, peppermint received : ${peppermint.isNotEmpty()}")

        val loginNeedLogin = AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionToken)
        // The run block executes when the module chain yields null, e.g. when no Repayment module
        // is registered. Its -12000 makes dismiss report CommonLibraryMissing.
        if (loginNeedLogin && errorCode == "2300") {
            (HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment)?.showRepayment(HiveActivity.recentActivity) {
                loadUrlCI(url)
            } ?: run {
                closeParam?.put("error_code", -12000)
                dismiss()
            }
        } else {
            val redirectURL = data.optString("redirect_uri").takeIf {
                it.isNotEmpty()
            }

            if (redirectURL != null) {
                // redirect_uri is relative to the social server and is joined with one slash; the
                // new page reports back through the schemes again.
                val url = UrlManager.SocialWeb.server + "/" + redirectURL
                LoggerImpl.d("SOCIAL_URL_TEST", url)
                loadUrl(url)
            } else {
                val serviceName = SocialV4ProviderAdapter.getAddedChinaProvider()?.getServiceName() ?: ""
                // checkRealName 0 is recorded first, so the listener sees a failed or abandoned
                // check. A successful check overwrites it with 1.
                if (serviceName == "huawei" || serviceName == "oppo" || serviceName == "vivo") {
                    this.closeParam?.put("checkRealName", 0)
                    handleSocialRequestCheckRealNameScheme(data)
                } else {
                    // CookieSyncManager.sync flushes the session cookies before the dialog closes.
                    CookieSyncManager.getInstance().sync()
                    dismiss()
                }
            }
        }
    }

    /**
     * Clears the stored uid, session, peppermint and player id and disconnects all providers. The
     * page's data becomes closeParam, so dismiss reports by its error_code, and a missing code
     * gives the generic failure result.
     */
    private fun handleLogoutScheme(data: JSONObject) {
        LoggerImpl.d("handleLogoutScheme [$data]")
        closeParam = data

        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")

        SocialV4ProviderAdapter.allDisconnect()

        dismiss()
    }

    /**
     * Leaves closeParam unchanged, so if no earlier handler set one, the listener gets the
     * user-cancel result.
     */
    private fun handleCloseScheme(data: JSONObject) {
        LoggerImpl.d("handleCloseScheme params=$data")
        dismiss()
    }

    /**
     * Hands the url to whatever app handles ACTION_VIEW and keeps the dialog open; a toast appears
     * when no app can open it.
     */
    private fun handleOpenBrowserScheme(data: JSONObject) {
        LoggerImpl.d("handleOpenBrowserScheme params=$data")

        val url = data.optString("url", null)
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showToast("Browser does not exist.")
        }
    }

    /**
     * Defaults are gallery, a longest side of 500, JPEG and quality 100, and any type other than
     * camera or gallery does nothing. On success, the base64 image is passed to getPictureCallback
     * as a quoted string literal. On failure only a log is written, and the page gets no callback.
     */
    private fun handleGetPictureScheme(params: JSONObject) {
        LoggerImpl.d("handleGetPictureScheme [$params]")

        val type = params.optString("type", "gallery")
        val maxLongSize = params.optInt("maxLongSize", 500)
        val outputFileType = params.optString("outputFileType", "JPEG")
        val quality = params.optInt("quality", 100)

        if (type == "camera") {
            HivePicture.getPictureFromCamera(maxLongSize, outputFileType, quality, HivePicture.HivePictureResultListener { result, base64encodeString ->
                val isData = base64encodeString?.isNotBlank() ?: false
                if (result.isSuccess && isData) {
                    loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                } else {
                    LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                }
            })
        } else if (type == "gallery") {
            HivePicture.getPictureFromPhotoPicker(maxLongSize, outputFileType, quality, HivePicture.HivePictureResultListener { result, base64encodeString ->
                val isData = base64encodeString?.isNotBlank() ?: false
                if (result.isSuccess && isData) {
                    loadUrl("javascript:window['native'].getPictureCallback('$base64encodeString')")
                } else {
                    LoggerImpl.d("SocialDialog Fail handleGetPictureScheme \n result: $result isData: $isData")
                }
            })
        }
    }

    /**
     * Decides whether an http or https link leaves the WebView: true means an external app took
     * it, and false lets the WebView load it. A link/download?url= link opens its embedded target
     * externally unless the target matches one of three excluded patterns. After that, Play Store
     * links and .apk URLs open externally. Example: a page URL ending in link/download?url=X opens
     * X.
     */
    private fun handleLinkDownload(url: String, path: String, params: JSONObject): Boolean {
        checkApplicationInstalled("")

        val downloadTag = "link/download?url="
        var index = url.indexOf(downloadTag)
        if (index != -1) {
            // Everything after the tag becomes the target, undecoded, including any later query
            // parameters.
            val downloadURL = url.substring(index + downloadTag.length)
            val excludeStore = downloadURL.contains("m.daldavel.com/r?c=")
            val excludeHiveMarketSingle = downloadURL.contains("m.withhive.com/link/s")
            val excludeHiveMarketTool = downloadURL.contains("m.daldavel.com/b?")
            // Excluded targets skip this branch and fall through to the store and .apk check.
            if (!(excludeStore || excludeHiveMarketSingle || excludeHiveMarketTool)) {
                LoggerImpl.d("handleLinkDownload shouldOverrideUrlLoading downloadURL=$downloadURL")
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(downloadURL)
                    activity.startActivity(intent)
                    return true
                } catch (ex: ActivityNotFoundException) {
                    showToast("URL does not exist.")
                }
            }
        }

        index = url.indexOf("play.google.com/store/apps")
        val apkindex = url.indexOf(".apk")
        // A failed launch shows a toast and returns false, so the WebView then loads the URL
        // itself.
        if (index != -1 || apkindex != -1) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
                return true
            } catch (ex: ActivityNotFoundException) {
                showToast("GooglePlay does not exist.")
            }

            return false
        }

        return false
    }

    /**
     * Opens this app's details screen in system settings as a new task; startActivityCatching logs
     * a failure instead of throwing.
     */
    private fun handleCallAppSetting() {
        val uri = Uri.parse("package:" + activity.packageName)
        val toString = uri.toString()
        val intent = if (toString.isBlank()) {
            Intent(Settings.ACTION_SETTINGS)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
        }

        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        activity.startActivityCatching(intent) {
            LoggerImpl.w("handleCallAppSetting, exception : ${it.message}")
        }
    }

    /**
     * Only the two services in the check are forwarded to their provider, whose result goes to
     * socialIsAuthorizedResult; any other service gets error_code -101 at once. If no provider
     * instance exists, the page gets no answer.
     */
    private fun handleSocialIsAuthorizedScheme(data: JSONObject)
    {
        LoggerImpl.d("handleSocialIsAuthorizedScheme [$data]")

        val service = data.optString("service")

        if (service == "facebook" || service == "googleplus") {
            val providerType = getSocialV4ProviderType(service)
            if (providerType != null) {
                val provider = SocialV4ProviderAdapter.getInstance(providerType)
                provider?.handleSocialIsAuthorizedScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(result: JSONObject) {
                        // The JSON text is written into the JavaScript source and evaluated, so
                        // the page receives an object.
                        loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($result))")
                    }
                })
            }
        } else {
            val result = JSONObject()
            try {
                result.put("service", service)
                result.put("type", "social/is_authorized")
                result.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadUrl("javascript:window['native'].socialIsAuthorizedResult(eval($result))")
        }
    }

    /**
     * Follows the same pattern as is_authorized, with four provider services and
     * socialLogoutResultCallback.
     */
    private fun handleSocialLogoutScheme(data: JSONObject) {
        LoggerImpl.d("handleSocialLogoutScheme [$data]")

        // optString returns an empty string, not null, for a missing service, which falls to the
        // -101 branch.
        when(val service : String? = data.optString("service")) {
            "googleplus", "huawei", "qq", "facebook" -> {
                getSocialV4ProviderType(service)?.let { type ->
                    SocialV4ProviderAdapter.getInstance(type)?.handleSocialLogoutScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(result: JSONObject) {
                            loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($result))")
                        }
                    })
                }
            }
            else -> {
                val result = JSONObject()
                try {
                    result.put("service", service)
                    result.put("type", "social/logout")
                    result.put("error_code", -101)
                } catch (e : JSONException) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].socialLogoutResultCallback(eval($result))")
            }
        }
    }

    /**
     * Token results all go to putSocialUserToken. The first four services forward the provider
     * result unchanged. The next three add did, appid and app version on success. googlepgs first
     * requires Google Play services at the configured minimum version. Unknown services get -101.
     */
    private fun handleSocialRequestUserTokenScheme(data: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserTokenScheme [$data]")
        LoggerImpl.dR("handleSocialRequestUserTokenScheme")

        when(val service : String? = data.optString("service")) {
            "googleplus", "huawei", "qq", "facebook" -> {
                getSocialV4ProviderType(service)?.let { type ->
                    SocialV4ProviderAdapter.getInstance(type)?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(result: JSONObject) {
                            loadUrl("javascript:window['native'].putSocialUserToken(eval($result))")
                        }
                    })
                }
            }
            "xiaomi", "oppo", "vivo" -> {
                getSocialV4ProviderType(service)?.let { type ->
                    SocialV4ProviderAdapter.getInstance(type)?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(result: JSONObject) {
                            // The extra fields are added only when error_code is present and 0;
                            // failure results pass through unchanged.
                            if (result.has("error_code") && result.optInt("error_code") == 0) {
                                try {
                                    result.put("did", Property.INSTANCE.getValue(AuthKeys.DID, ""))
                                    result.put("appid", Configuration.appId)
                                    result.put("peppermint_version", Android.appVersion)
                                } catch (e: Exception) {
                                    LoggerImpl.w("handleSocialRequestUserTokenScheme exception: ${e.message}")
                                }
                            }
                            loadUrl("javascript:window['native'].putSocialUserToken(eval($result))")
                        }
                    })
                }
            }

            "googlepgs" -> {
                // If the availability check fails, the request is answered with -101 and returns
                // before reaching the provider.
                if (Android.isGooglePlayServicesAvailable(activity, true, Configuration.minGooglePlayServices) == false) {
                    val result = JSONObject()
                    try {
                        result.put("service", service)
                        result.put("type", "social/request_user_token")
                        result.put("error_code", -101)
                    } catch (e : Exception) {
                        e.printStackTrace()
                    }

                    loadUrl("javascript:window['native'].putSocialUserToken(eval($result))")
                    return
                }

                getSocialV4ProviderType(service)?.let { type ->
                    SocialV4ProviderAdapter.getInstance(type)?.handleSocialRequestUserTokenScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                        override fun onResult(result: JSONObject) {
                            loadUrl("javascript:window['native'].putSocialUserToken(eval($result))")
                        }
                    })
                }
            }
            else -> {
                val result = JSONObject()
                try {
                    result.put("service", service)
                    result.put("type", "social/request_user_token")
                    result.put("error_code", -101)
                } catch (e : Exception) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].putSocialUserToken(eval($result))")
            }
        }
    }

    /**
     * googleplus needs Google Play services first, facebook goes straight to its provider, and
     * anything else gets -101. Every answer goes to putSocialUserData.
     */
    private fun handleSocialRequestUserProfileScheme(data: JSONObject) {
        LoggerImpl.dL("handleSocialRequestUserProfileScheme [$data]")
        LoggerImpl.dR("handleSocialRequestUserProfileScheme")

        val service: String? = data.optString("service")
        if (service == "googleplus") {
            if (Android.isGooglePlayServicesAvailable(activity, true, Configuration.minGooglePlayServices) == false) {
                val result = JSONObject()
                try {
                    result.put("service", service)
                    result.put("type", "social/request_user_profile")
                    result.put("error_code", -101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                loadUrl("javascript:window['native'].putSocialUserData(eval($result))")
                return
            }

            getSocialV4ProviderType(service)?.let { type ->
                SocialV4ProviderAdapter.getInstance(type)?.handleSocialRequestUserProfileScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(result: JSONObject) {
                        loadUrl("javascript:window['native'].putSocialUserData(eval($result))")
                    }
                })
            }
        } else if (service == "facebook") {
            getSocialV4ProviderType(service)?.let { type ->
                SocialV4ProviderAdapter.getInstance(type)?.handleSocialRequestUserProfileScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(result: JSONObject) {
                        loadUrl("javascript:window['native'].putSocialUserData(eval($result))")
                    }
                })
            }
        } else {
            val result = JSONObject()
            try {
                result.put("service", service)
                result.put("type", "social/request_user_profile")
                result.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadUrl("javascript:window['native'].putSocialUserData(eval($result))")
        }
    }

    /**
     * Only the two listed services reach a provider. Their results and the -101 errors all go to
     * putSocialFriendList.
     */
    private fun handleSocialRequestFriendsScheme(data: JSONObject) {
        LoggerImpl.dL("handleSocialRequestFriendsScheme [$data]")
        LoggerImpl.dR("handleSocialRequestFriendsScheme")

        var service: String = data.optString("service")

        if (service == "facebook" || service == "googleplus") {
            getSocialV4ProviderType(service)?.let { type ->
                SocialV4ProviderAdapter.getInstance(type)?.handleSocialRequestFriendsScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(result: JSONObject) {
                        loadUrl("javascript:window['native'].putSocialFriendList(eval($result))")
                    }
                })
            }
        } else {
            val result = JSONObject()
            try {
                result.put("service", service)
                result.put("type", "social/request_friends")
                result.put("error_code", -101)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            loadUrl("javascript:window['native'].putSocialFriendList(eval($result))")
        }
    }

    /**
     * Keeps data as closeParam. optString with a null default means only a missing redirect_uri
     * closes the dialog; an empty one still loads the server's root path.
     */
    private fun handleGuestAcquireUidScheme(data: JSONObject){
        LoggerImpl.d("handleGuestAcquireUidScheme [$data]")
        closeParam = data

        enableWebContentsDebugging()

        val redirectURL = data.optString("redirect_uri", null)
        if (redirectURL != null) {
            val url = UrlManager.SocialWeb.server + "/" + redirectURL
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            loadUrl(url)
        } else {
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * Dismisses at once, reporting data as closeParam, when uid, did or sessionkey is missing.
     * Otherwise it stores those values, including the device id, and clears the guest values. It
     * then runs onC2SModuleLogin. On the "2300" Repayment path it closes when Repayment completes,
     * whereas login reloads the page.
     */
    private fun handleGuestBindScheme(data: JSONObject) {
        LoggerImpl.d("handleGuestBindScheme [$data]")
        closeParam = data

        enableWebContentsDebugging()

        val errorCode = data.optString("error_code", "0")
        if (!data.has("uid") || !data.has("did") || !data.has("sessionkey")) {
            dismiss()
            return
        }
        val uid = data.optString("uid")
        val did = data.optString("did")
        val sessionToken = data.optString("sessionkey")
        val peppermint = data.optString("peppermint")

        Property.INSTANCE.setValue(SocialKeys.UID, uid)
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken)
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
        Property.INSTANCE.setValue(SocialKeys.DID, did)
        AuthImpl.peppermintCurrentUid = uid
        AuthImpl.peppermintCurrentSession = sessionToken
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")

        val loginNeedLogin = AuthImpl.onC2SModuleLogin(uid, Property.INSTANCE.getValue(AuthKeys.DID), sessionToken)
        if (loginNeedLogin && errorCode == "2300") {
            (HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment)?.showRepayment( HiveActivity.recentActivity) {
                CookieSyncManager.getInstance().sync()
                dismiss()
            } ?: {
                // The lambda is invoked only when the chain above yields null. Its -12000 becomes
                // CommonLibraryMissing in dismiss.
                closeParam?.put("error_code", -12000)
                dismiss()
            }()
        } else {
            CookieSyncManager.getInstance().sync()
            dismiss()
        }
    }

    /**
     * needGuestLogin is added to data, which is also closeParam, so the listener sees the flag
     * along with the page's other fields.
     */
    private fun handleGuestRequestLoginScheme(data: JSONObject) {
        LoggerImpl.d("handleGuestRequestLoginScheme [$data]")
        closeParam = data
        data.put("needGuestLogin", true)
        dismiss()
    }

    /**
     * With no China-market provider, records error_code 2003 as closeParam and dismisses.
     * Otherwise the provider's result decides: an empty result dismisses, and error_code 0 adds
     * checkRealName 1 and dismisses. Any other code either records a provider status and closes,
     * or opens HiveUiActivity. There, RESULT_OK repeats the whole check with the same options, so
     * the user can retry until success or cancel.
     */
    fun handleSocialRequestCheckRealNameScheme(optionJsonData: JSONObject) {
        LoggerImpl.dL("handleSocialRequestCheckRealNameScheme [$optionJsonData]")
        LoggerImpl.dR("handleSocialRequestCheckRealNameScheme")

        val provider = SocialV4ProviderAdapter.getAddedChinaProvider()
        provider?.handleSocialRequestCheckRealName(optionJsonData, object : SocialV4ProviderAdapter.SocialSchemeListener{
            override fun onResult(result: JSONObject) {
                if (result.length() == 0) {
                    LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is empty")
                    dismiss()
                } else {
                    LoggerImpl.d("handleSocialRequestCheckRealNameScheme, result data is exist")
                    try {
                        if (result.getInt("error_code") == 0) {
                            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, success")
                            // closeParam is created when null so the flag has a payload to go
                            // into; otherwise the flag joins the existing payload and keeps its
                            // error_code.
                            closeParam?:let {
                                closeParam = JSONObject()
                            }
                            closeParam?.put("checkRealName", 1)
                            dismiss()
                        } else {
                            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed")
                            // For this one provider, status 4 or 5 ends the dialog with the status
                            // code recorded instead of opening the retry screen.
                            if (provider != null && provider.getServiceName() == "vivo") {
                                val statusCode = result.optInt("VivoRealNameStatus")
                                if (statusCode == 4 || statusCode == 5) {
                                    LoggerImpl.d("handleSocialRequestCheckRealNameScheme, failed special case with vivo")
                                    closeParam?:let {
                                        closeParam = JSONObject()
                                    }
                                    closeParam?.put("vivoStatusCode", statusCode)
                                    dismiss()
                                    return
                                }
                            }

                            HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
                                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        handleSocialRequestCheckRealNameScheme(optionJsonData)
                                    } else {
                                        dismiss()
                                    }
                                }
                            })
                        }
                    } catch (e: Exception) {
                        // getInt throws when error_code is missing or not numeric, which lands
                        // here and closes the dialog.
                        LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception: ${e.message}")
                        dismiss()
                    }
                }
            }
        }) ?: run {
            LoggerImpl.d("handleSocialRequestCheckRealNameScheme, provider is null")
            val result = JSONObject()
            try {
                result.put("error_code", 2003)
                result.put("error_msg", "ChinaMarket Check RealName Failed.(socialPlugin error)")
                result.put("type", "auth")
            } catch (e: Exception) {
                LoggerImpl.w("handleSocialRequestCheckRealNameScheme, exception(provider is null): ${e.message}")
            }
            closeParam = result

            dismiss()
        }
    }

    /**
     * setWebContentsDebuggingEnabled applies to the whole process. Once a debuggable build reaches
     * login or guest handling, every WebView in the app becomes inspectable.
     */
    private fun enableWebContentsDebugging() {
        if ((activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    /**
     * False when the package has no launch intent; otherwise true only if some activity resolves
     * that intent.
     */
    private fun checkApplicationInstalled(packagename: String): Boolean {
        val packageManager = activity.packageManager
        val intent = packageManager.getLaunchIntentForPackage(packagename) ?: return false
        val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        return list.size > 0
    }

    /**
     * Shows a non-blank servertoast field from the payload; the null default skips a missing
     * field.
     */
    private fun checkServerToast(result: JSONObject) {
        result?.let {
            val msg = result.optString("servertoast", null)
            if ((msg != null) && msg.isNotBlank()) {
                showToast(msg)
            }
        }
    }

    /**
     * Null or blank messages are dropped. The toast is posted to the UI thread, so callers need
     * not be on it.
     */
    private fun showToast(message: String?) {
        message?:return

        if (message.isBlank()){
            return
        } else {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps the page's service names to provider types. Unknown names give null, and each caller
     * then skips the provider call.
     */
    private fun getSocialV4ProviderType(serviceName: String): SocialV4.ProviderType? {
        return when (serviceName) {
            "googleplus" -> SocialV4.ProviderType.GOOGLE
            "huawei" -> SocialV4.ProviderType.HUAWEI
            "xiaomi" -> SocialV4.ProviderType.XIAOMI
            "qq" -> SocialV4.ProviderType.QQ
            "oppo" -> SocialV4.ProviderType.OPPO
            "vivo" -> SocialV4.ProviderType.VIVO
            "facebook" -> SocialV4.ProviderType.FACEBOOK
            "googlepgs" -> SocialV4.ProviderType.GOOGLE_PLAY_GAMES
            else -> null
        }
    }

    /**
     * Call before show(), since loadUrlCI reads the guest flag when it builds the body. optBoolean
     * gives false for a missing showGuestLogin, so any call clears the flag unless the key is
     * true.
     */
    fun setAdditionalPostData(jsonData: JSONObject) {
        additionalJsonData = jsonData

        try{
            var isShowGuestLogin = jsonData.optBoolean("showGuestLogin")
            SocialHiveImpl.guestLoginButton = isShowGuestLogin
        } catch (e : java.lang.Exception) {
            LoggerImpl.w("setAdditionalPostData, exception : ${e.message}")
        }
    }
    // endregion

    private inner class SocialWebSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, schemeObj: Scheme): Boolean {
            try {
                LoggerImpl.d("SocialWebViewClient shouldOverrideUrlLoading url=" + schemeObj.url)
                val uri = Uri.parse(schemeObj.url)
                val scheme = uri.scheme
                val param = uri.encodedQuery
                LoggerImpl.d("HIVE_URI", "Scheme=$scheme")
                LoggerImpl.dL("HIVE_URI", "Query=$param")
                val data = JSONObject()
                if (null != param && !param.isBlank()) {
                    // dropLastWhile removes the empty piece a trailing & would leave.
                    val fields = param.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    for (str in fields) {
                        val field = str.split("=".toRegex(), 2).toTypedArray()
                        if (2 == field.size) {
                            data.put(Uri.decode(field[0]), Uri.decode(field[1]))
                        }
                    }
                }
                if (scheme != null) {
                    // For http and https the result depends on handleLinkDownload, and about stays
                    // in the WebView. c2shub always returns true, even for an unknown host or
                    // path, so those URLs never load as pages.
                    when (scheme) {
                        "http", "https" -> {
                            val host = uri.host
                            val path = uri.path ?: ""
                            LoggerImpl.d("HIVE_URI", "host=$host")
                            LoggerImpl.d("HIVE_URI", "Path=$path")
                            return handleLinkDownload(schemeObj.url, path, data)
                        }
                        "about" -> { return false }
                        "c2shub" -> {
                            val action = uri.host
                            val path = uri.path ?: ""
                            LoggerImpl.d("HIVE_URI", "host=$action")
                            LoggerImpl.d("HIVE_URI", "Path=$path")

                            when (action) {
                                "launchapp" -> { handleLaunchAppScheme(data) }
                                "sendsms" -> { handleSendSMSScheme(data) }
                                "login" -> { handleLoginScheme(data) }
                                "logout" -> { handleLogoutScheme(data) }
                                "close" -> { handleCloseScheme(data) }
                                "openbrowser" -> { handleOpenBrowserScheme(data) }
                                "getpicture" -> { handleGetPictureScheme(data) }
                                "callappsettings" -> { handleCallAppSetting() }
                                "social" -> {
                                    // The social and guest hosts pick a handler by path; an
                                    // unmatched path is ignored.
                                    when (path) {
                                        "/is_authorized" -> { handleSocialIsAuthorizedScheme(data) }
                                        "/request_user_token" -> { handleSocialRequestUserTokenScheme(data) }
                                        "/request_user_profile" -> { handleSocialRequestUserProfileScheme(data) }
                                        "/request_friends" -> { handleSocialRequestFriendsScheme(data) }
                                        "/logout" -> { handleSocialLogoutScheme(data) }
                                    }
                                }
                                "guest" -> {
                                    when (path) {
                                        "/candidate_uid" -> { handleGuestAcquireUidScheme(data) }
                                        "/request_login" -> { handleGuestRequestLoginScheme(data) }
                                        "/bind" -> { handleGuestBindScheme(data) }
                                    }
                                }
                            }
                            return true
                        }
                    }
                }

                // Any other scheme is handed to the system through ACTION_VIEW, and the WebView
                // never loads it.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = uri
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showToast("Application does not exist.")
                }

                return true
            } catch (ex : java.lang.Exception) {
                return false
            }
        }
    }

    /**
     * Shows the spinner while loading, pins portrait for the chatbot page, and reveals or
     * dismisses hidden dialogs when a page finishes or fails.
     */
    inner class SocialWebViewClient : HiveWebViewClient (SocialWebSchemeHandler()) {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.d("SocialWebviewClient onPageStarted url=$url")
            spinner.visibility = View.VISIBLE

            // The query and fragment are removed, so only scheme, host and path are compared with
            // the chatbot URL.
            if (getUrlWithoutParameters(url).contains(UrlManager.Chatbot.chat)) {
                this@SocialDialog.activity.requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } else if (this@SocialDialog.activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this@SocialDialog.activity.requestedOrientation = originOrientation
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d("SocialWebviewClient onPageFinished url=$url")
            spinner.visibility = View.GONE
            // Dialogs created hidden are revealed after each finished page; showWebView ignores
            // this once dismissing has started.
            if(!shouldShow) {
                showWebView()
            }
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.d("SocialWebviewClient receivedErrorEvent error($errorCode):$description")
            showToast("Error : $description")
            // A hidden dialog the user never saw is closed on error, while a visible one stays
            // open with the toast.
            if(!shouldShow) {
                dismiss()
            }
        }

        /**
         * Rebuilds the URL from scheme, authority and path only, dropping the query and fragment.
         */
        private fun getUrlWithoutParameters(url: String) : String {
            val uri = Uri.parse(url)
            val uriBuilder: Uri.Builder = Uri.Builder()
                .scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
            return uriBuilder.build().toString()
        }
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 583286
        private const val NATIVE_BAR = 1109826
        private const val CLOSE_BUTTON = 1108829

        /**
         * Creates the login dialog without showing it. shouldShow false means it appears after the
         * first page finishes, and isClear selects the translucent bars. The caller still has to
         * call show().
         */
        fun loginHive(activity: Activity, isClear: Boolean, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.login
            LoggerImpl.i("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, isClear, listener)
        }

        /**
         * Creates the logout dialog hidden in the same way, without the translucent bars; the
         * caller still has to call show().
         */
        fun logoutHive(activity: Activity, listener: SocialHive.ShowHiveDialogDataListener): SocialDialog {
            val url = UrlManager.SocialWeb.logout
            LoggerImpl.d("SOCIAL_URL_TEST", url)
            return SocialDialog(activity, url, false, listener)
        }
    }
}
