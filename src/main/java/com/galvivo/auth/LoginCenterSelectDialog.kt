package com.galvivo.auth

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.Auth
import com.galvivo.base.Android
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.ColorAnimation
import com.galvivo.webview.HiveSchemeHandler

import java.io.UnsupportedEncodingException

class LoginCenterSelectDialog {
    private lateinit var webViewDialog: Dialog
    /**
     * The custom scheme and host are compared against each navigation by LoginCenterSchemeHandler;
     * the shorter constructor leaves them null.
     */
    private var scheme: String? = null
    private var host: String? = null
    /**
     * This is the result handed to onWebViewFinish. Only the scheme handler sets it, so it stays
     * null when the user closes the dialog with the close button.
     */
    private var select: String? = null

    private var authLoginCenterSelectDialogListener: AuthLoginCenterSelectDialogListener? = null

    internal val activity: Activity

    lateinit private var topLayout: RelativeLayout
    lateinit private var closeButton: ImageView
    lateinit private var closeButtonText: TextView
    lateinit private var closeButtonAnimation: ColorAnimation
    lateinit private var closeButtonTextAnimation: ColorAnimation

    /**
     * Reads false, not an exception, when the dialog was never assigned.
     */
    val isShowing: Boolean
        get() = if (::webViewDialog.isInitialized) webViewDialog.isShowing else false

    interface AuthLoginCenterSelectDialogListener {
        fun onWebViewFinish(select: String?)
    }

    constructor(activity: Activity, url: String, postData: String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        this.webViewDialog = this.onCreateWebViewDialog(url, postData)
    }

    /**
     * Same as the other constructor, but also takes a scheme and host that the page can navigate
     * to in order to finish with its full URL as the selection.
     */
    constructor(activity: Activity, url: String, postData: String, scheme: String, host: String, onPostWebViewListener: AuthLoginCenterSelectDialogListener?) {
        LoggerImpl.dL(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url , postData : $postData")
        LoggerImpl.dR(Auth.TAG, "[AuthLoginCenterSelectDialog] url : $url")
        this.activity = activity
        this.scheme = scheme
        this.host = host
        this.authLoginCenterSelectDialogListener = onPostWebViewListener
        this.webViewDialog = this.onCreateWebViewDialog(url, postData)
    }

    fun show() {
        LoggerImpl.i(Auth.TAG, "[AuthLoginCenterSelectDialog] show")
        // Posting to the main looper lets show be called from any thread, since the dialog has to
        // be shown on the UI thread.
        Handler(Looper.getMainLooper()).post { this.webViewDialog.show() }
    }

    private fun onCreateWebViewDialog(strURL: String, postData: String): Dialog {
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        // Runs on every dismissal, including the delayed close from onCloseButtonTouch, so the
        // listener gets whatever select holds at that moment.
        dialog.setOnDismissListener { di ->
            val listener = authLoginCenterSelectDialogListener
            listener?.onWebViewFinish(select)
        }

        dialog.setContentView(Resource.getLayoutId(activity, "social_dialog"))
        topLayout = dialog.findViewById(Resource.getViewId(activity, "social_DialogTopBar"))
        val webView = dialog.findViewById<HiveWebView>(Resource.getViewId(activity, "social_HiveWebview"))
        val progressBar = dialog.findViewById<ProgressBar>(Resource.getViewId(activity, "social_HiveSpinner"))
        closeButton = dialog.findViewById(Resource.getViewId(activity, "social_BackToGameArrow"))
        closeButtonText = dialog.findViewById(Resource.getViewId(activity, "social_BackToGame"))

        // Must come after the findViewById calls, since it writes the layout params of topLayout,
        // closeButton and closeButtonText.
        updateNativeTopBar()
        progressBar.visibility = View.GONE

        val CLOSE_BUTTON_ANIMATION_DURATION: Long = 150
        val CLOSE_BUTTON_ANIMATION_ALPHA = 117
        val CLOSE_BUTTON_ANIMATION_BASE_COLOR = 0x00FFFFFF
        // Kotlin's and, or and shl share one precedence and group left to right. So this is (white
        // masked to RGB) or (117 shl 24), giving white with alpha 117 for the text. The arrow
        // target below masks to 0 and becomes black with the same alpha.
        val CLOSE_BUTTON_ANIMATION_TEXT_TARGET_COLOR = -0x1 and CLOSE_BUTTON_ANIMATION_BASE_COLOR or (CLOSE_BUTTON_ANIMATION_ALPHA shl 24)
        val CLOSE_BUTTON_ANIMATION_ARROW_TARGET_COLOR = 0xFF000000.toInt() and CLOSE_BUTTON_ANIMATION_BASE_COLOR or (CLOSE_BUTTON_ANIMATION_ALPHA shl 24)

        closeButtonTextAnimation = ColorAnimation(closeButtonText, -0x1, CLOSE_BUTTON_ANIMATION_TEXT_TARGET_COLOR, CLOSE_BUTTON_ANIMATION_DURATION)
        // The arrow starts from color 0 while the text starts from opaque white; both animate over
        // 150 ms.
        closeButtonAnimation = ColorAnimation(closeButton, 0, CLOSE_BUTTON_ANIMATION_ARROW_TARGET_COLOR, 150)
        closeButtonText.setOnTouchListener { v, event -> onCloseButtonTouch(event, CLOSE_BUTTON_ANIMATION_DURATION) }
        closeButton.setOnTouchListener { v, event ->
            // Shift the touch into the text's coordinates so both views share one hit area
            event.setLocation(event.x + (closeButton.left - closeButtonText.left), event.y)
            onCloseButtonTouch(event, CLOSE_BUTTON_ANIMATION_DURATION)
        }

        createWebView(webView, strURL, postData)
        return dialog
    }

    private fun onCloseButtonTouch(event: MotionEvent, animationDuration: Long): Boolean {
        // The hit area spans from the text's top-left to the arrow's bottom-right, so the two
        // views act as one button. Touch coordinates are local to the text view, hence the
        // region.left and region.top offsets in the contains checks.
        val region = Rect(closeButtonText.left, closeButtonText.top, closeButton.right, closeButton.bottom)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            }
            MotionEvent.ACTION_UP -> if (region.contains(region.left + event.x.toInt(), region.top + event.y.toInt())) {
                // Dismissal waits for the animation duration, 150 ms here, so the highlight can
                // finish before the dialog closes.
                Handler(Looper.getMainLooper()).postDelayed({ dismiss() }, animationDuration)
            } else {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
            }
            // Dragging out of the area reverses the highlight and dragging back restarts it, so a
            // release outside leaves the button unhighlighted.
            MotionEvent.ACTION_MOVE -> if (region.contains(region.left + event.x.toInt(), region.top + event.y.toInt())) {
                closeButtonTextAnimation.startChangeAnimation()
                closeButtonAnimation.startChangeAnimation()
            } else {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
            }
            MotionEvent.ACTION_CANCEL -> {
                closeButtonTextAnimation.startReverseAnimation()
                closeButtonAnimation.startReverseAnimation()
            }
            else -> return false
        }

        // Returning true for the handled actions keeps the rest of the gesture coming to this
        // listener.
        return true
    }

    /**
     * Scales a design size by a factor chosen from the screen width in dp. It returns the rounded
     * dp value for text, or pixels for layout.
     */
    private fun setTopBarSize(size: Int, isText: Boolean): Int {
        val metrics = activity.resources.displayMetrics
        var point: Point
        // In multi-window mode the app window size is used instead of the full real display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode) {
            point = Android.getDisplaySize(activity)
        } else {
            point = Android.getRealDisplaySize(activity)
        }

        val width = point.x / metrics.density
        val height = point.y / metrics.density
        val value: Float

        // Landscape and portrait use different width steps, and both compare only the width.
        // Example: a landscape width of 800 dp hits the 768 step, so a size of 68 becomes 54.4.
        if (width > height) {
            if (width >= 1024) {
                value = size / 1.0f
            } else if (width >= 768) {
                value = size / 1.25f
            } else if (width >= 736) {
                value = size / 1.3043479f
            } else if (width >= 640) {
                value = size / 1.5f
            } else if (width >= 568) {
                value = size / 1.6901408f
            } else if (width > 480) {
                value = size / 2.0f
            } else {
                value = size / 2.0f
            }
        } else {
            if (width >= 640) {
                value = size / 1.0f
            } else if (width >= 600) {
                value = size / 1.0666667f
            } else if (width >= 480) {
                value = size / 1.3333334f
            } else if (width >= 414) {
                value = size / 1.5458937f
            } else if (width >= 360) {
                value = size / 1.7777778f
            } else {
                value = size / 2.0f
            }
        }

        // For layout sizes the value is floored to whole dp before conversion to pixels: 54.4
        // becomes 54 dp, which at density 2 gives 108 px. Text sizes skip the conversion and are
        // only rounded.
        return Math.round(
                if (isText) { value } else TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, Math.floor(value.toDouble()).toInt().toFloat(), metrics
                ))
    }

    private fun updateNativeTopBar() {
        topLayout.getLayoutParams().height = setTopBarSize(68, false)

        val imageLayoutParams = closeButton.getLayoutParams() as RelativeLayout.LayoutParams
        imageLayoutParams.width = setTopBarSize(16, false)
        imageLayoutParams.height = setTopBarSize(26, false)
        imageLayoutParams.rightMargin = setTopBarSize(20, false)

        val textLayoutParams = closeButtonText.getLayoutParams() as RelativeLayout.LayoutParams
        textLayoutParams.rightMargin = setTopBarSize(10, false)
        // setTextSize takes sp by default, so the rounded value from the isText branch is used as
        // sp.
        closeButtonText.setTextSize(setTopBarSize(28, true).toFloat())

        // The layout params are edited in place while the dialog is being built, before it is
        // shown.
        topLayout.invalidate()
    }

    private inner class LoginCenterSchemeHandler : HiveSchemeHandler() {
        /**
         * Stops a second matching navigation from storing another select value after dismissal has
         * already begun.
         */
        var isProgressingScheme = false

        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent: $scheme")
            LoggerImpl.dR(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent")
            try {
                if (TextUtils.equals(this@LoginCenterSelectDialog.scheme, scheme.scheme)
                        && TextUtils.equals(this@LoginCenterSelectDialog.host, scheme.host) && !isProgressingScheme) {
                    isProgressingScheme = true
                    select = scheme.url
                    webViewDialog.dismiss()
                    return true
                } else if (TextUtils.equals("c2s", scheme.scheme)
                        && TextUtils.equals("logincenter", scheme.host) && !isProgressingScheme) {
                    isProgressingScheme = true
                    select = scheme.parameter.get("vid")
                    webViewDialog.dismiss()
                    return true
                }
            } catch (e: Exception) {
                // On an exception the event is logged and handed to the base handler like any
                // unmatched scheme.
                LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] schemeEvent Exception : $e")
            }

            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Sets zoom, wide viewport, JavaScript and the scheme-aware client before the POST load, so
     * the first page already goes through WebViewCallBack.
     */
    private fun createWebView(webView: HiveWebView, strURL: String, postData: String): View {
        var raw_post_data = postData
        if (TextUtils.isEmpty(raw_post_data)) {
            raw_post_data = ""
        }

        webView.getSettings().setBuiltInZoomControls(true)
        webView.getSettings().setUseWideViewPort(true)
        webView.setPadding(0, 0, 0, 0)
        webView.setWebViewClient(WebViewCallBack())
        webView.getSettings().setJavaScriptEnabled(true)
        try {
            // The POST body is sent as UTF-8 bytes.
            val data = raw_post_data.toByteArray(Charsets.UTF_8)
            webView.postUrlCI(strURL, data)
        } catch (e: UnsupportedEncodingException) {
            LoggerImpl.w(Auth.TAG, "[LoginCenterSelectDialog] createWebView Exception : $e")
        }

        return webView
    }

    internal fun dismiss() {
        webViewDialog.dismiss()
    }

    inner class WebViewCallBack : HiveWebViewClient(LoginCenterSchemeHandler()) {
        /**
         * Created on the first page start and reused for every later navigation.
         */
        internal val webProgressDialog: ProgressDialog by lazy {
            ProgressDialog(activity).apply { setMessage(setLoadingText()) }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageStarted url: $url")
            // Shown on each page start, redirects included; onPageFinished hides it only if it is
            // still showing.
            webProgressDialog.show()
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.d(Auth.TAG, "[LoginCenterSelectDialog] onPageFinished url: $url")
            super.onPageFinished(view, url)
            if (webProgressDialog.isShowing) {
                webProgressDialog.dismiss()
            }
        }

        internal fun setLoadingText(): String {
            // Falls back to the fixed English text when the resource lookup returns null.
            return Resource.getString("hive_logincenter_select_dialog_loading") ?: "Loading..."
        }
    }
}
