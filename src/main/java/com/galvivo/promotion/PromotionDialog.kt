/*
 * Takes a list of page descriptions and shows them one at a time in a single full-screen
 * container, choosing the page view class from each description. show() registers the listener
 * with PromotionImpl and starts at the first page. Each close button moves to the next page, and
 * running past the end dismisses the dialog and reports success. Links from a page pass through
 * handleScheme, which ends the whole dialog or reports video events, and otherwise hands the link
 * to the scheme function. The companion keeps per-page open counts in memory and persisted
 * don't-show-again expiry times by type and pid.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Scheme
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewBanner
import com.galvivo.promotion.ui.PromotionViewFrame
import com.galvivo.promotion.ui.PromotionViewFullscreen
import com.galvivo.promotion.ui.PromotionViewImageBanner
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the server's promotion pages one after another over the activity: banners (web or image),
 * framed pages and full-screen pages. Closing a page shows the next; after the last the listener
 * hears needDialogClosed. A page closes itself with interwork://promotion/close, and reports its
 * video with interwork://promotion/video_start, video_end and video_close (pid, type, message,
 * runtime); other schemes go to the scheme function.
 */
class PromotionDialog private constructor(
    private val activity: Activity,
    private val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
    private val listener: PromotionDialogListener,
    private val isForced: Boolean,
    private val schemeEventFunc: ((Scheme) -> Boolean)?,
    private val generatePostDataFunc: ((PromotionView.WebViewInfo, String) -> String)?,
    private val promotionWebChromeClient: WebChromeClient?
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
    /**
     * needDialogClosed with one argument comes after the last page. The two-argument form comes
     * from a page's close link, with that link's url. onDialogShow comes before the first page
     * appears, and the playback calls come from video links.
     */
    interface PromotionDialogListener {
        fun needDialogClosed(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI, scheme: String)
        fun onDialogShow()
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
    }

    /**
     * Only the activity, page list and listener are required. Without setters the dialog is not
     * forced and has no scheme function, no post-data function and no chrome client.
     */
    class Builder(
        private val activity: Activity,
        private val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
        private val listener: PromotionDialogListener
    ) {
        private var isForced = false
        private var schemeEventFunc: ((Scheme) -> Boolean)? = null
        private var generatePostDataFunc: ((PromotionView.WebViewInfo, String) -> String)? = null
        private var promotionWebChromeClient: WebChromeClient? = null

        fun setForced(isForced: Boolean) = apply { this.isForced = isForced }
        fun setSchemeEventFunc(func: (Scheme) -> Boolean) = apply { schemeEventFunc = func }
        fun setGeneratePostDataFunc(func: (PromotionView.WebViewInfo, String) -> String) = apply { generatePostDataFunc = func }
        fun setPromotionWebChromeClient(client: WebChromeClient) = apply { promotionWebChromeClient = client }
        fun build() = PromotionDialog(activity, webViewInfoList, listener, isForced, schemeEventFunc, generatePostDataFunc, promotionWebChromeClient)
    }

    /**
     * Holds exactly one page view; showNext empties it before adding the next page.
     */
    private val container = FrameLayout(activity)
    /**
     * Starts at -1 so that the first showNext, run from show(), moves to page 0.
     */
    private var index = -1

    /** The page on screen. */
    var currentView: PromotionView? = null
        private set

    init {
        setContentView(container)
        // Back cannot dismiss the dialog, so it ends only through the last page's close or a close
        // link.
        setCancelable(false)
    }

    /** While it shows, its listener is the one told when the screen hosting it goes away. */
    override fun show() {
        // The order matters: the window is shown, the listener is registered and told, and only
        // then is page 0 added.
        super.show()
        PromotionImpl.mPromotionDialogListener = listener
        listener.onDialogShow()
        showNext()
    }

    override fun dismiss() {
        // Clears the registration before the window goes, so PromotionImpl no longer points at
        // this dialog's listener.
        PromotionImpl.mPromotionDialogListener = null
        super.dismiss()
    }

    fun dismissOfferwall() = dismiss()

    /**
     * Pre-increments the index and shows that page. Example with two pages: show() gives index 0,
     * a close gives 1, and the next close gives 2, where getOrNull returns null, so the dialog
     * dismisses and reports success.
     */
    private fun showNext() {
        index++
        val info = webViewInfoList.getOrNull(index) ?: run {
            currentView = null
            dismiss()
            listener.needDialogClosed(ResultAPI())
            return
        }
        // A banner with a non-blank image url and webBanner.use other than 1 becomes an image
        // banner. The same banner with use 1, or with no image url, becomes a web banner.
        // Non-banners are framed when style is "frame" and full-screen otherwise.
        val view = when {
            info.typeWebView == "banner" && !info.bannerDetail?.imageUrl.isNullOrBlank() && info.webBanner?.use != 1 ->
                PromotionViewImageBanner(activity, info, "").apply {
                    setOnPromotionViewImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                        override fun onTouch(webViewInfo: PromotionView.WebViewInfo) = openBannerLink(webViewInfo)
                        override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) = Unit
                    })
                }
            info.typeWebView == "banner" -> PromotionViewBanner(activity, info, "")
            info.style == "frame" -> PromotionViewFrame(activity, info.url).also { it.mWebViewInfo = info }
            else -> PromotionViewFullscreen(activity, info, "")
        }
        // The post body is built with "on" for a forced display and "off" otherwise. It stays null
        // when no function was set.
        view.mPostdata = generatePostDataFunc?.invoke(info, if (isForced) "on" else "off")
        // Each page's handler captures its own info, so video reports carry that page's pid.
        view.schemeEventFunc = { scheme -> handleScheme(info, scheme) }
        view.promotionWebChromeClient = promotionWebChromeClient
        // A close button moves to the next page. The force button only records don't-show-again
        // and leaves the page on screen.
        view.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onClose() = showNext()
            override fun onForce(type: String, pid: Int) = dontShowAgain(type, pid)
        })
        container.removeAllViews()
        container.addView(view)
        currentView = view
        view.show()
        // optInt gives 0 for a pid not seen yet, so the first open stores 1. The counts are keyed
        // by the pid as a string and last for the process.
        pidOpenInfo.put(info.pid.toString(), pidOpenInfo.optInt(info.pid.toString()) + 1)
        // The page info's string form is parsed again as JSON for the network type. The empty
        // callback discards the server's answer.
        PromotionNetwork.newsLogOpenAPI(PromotionNetwork.WebViewInfo(JSONObject(info.toString()))) { }
    }

    /**
     * The click is logged before the link is followed. A missing or blank link, or no scheme
     * function, means only the log happens.
     */
    private fun openBannerLink(info: PromotionView.WebViewInfo) {
        PromotionNetwork.newsLogClickAPI(PromotionNetwork.WebViewInfo(JSONObject(info.toString()))) { }
        info.bannerDetail?.bannerLink?.takeIf { it.isNotBlank() }?.let { schemeEventFunc?.invoke(Scheme(it)) }
    }

    private fun handleScheme(info: PromotionView.WebViewInfo, scheme: Scheme): Boolean {
        if (scheme.scheme != "interwork" || scheme.host != "promotion") return schemeEventFunc?.invoke(scheme) ?: false
        when (scheme.path) {
            "/close" -> {
                // Unlike the close button, this link ends the whole dialog and skips any pages
                // that remain.
                currentView = null
                dismiss()
                listener.needDialogClosed(ResultAPI(), scheme.url)
            }
            "/video_start" -> listener.onPlaybackStart(ResultAPI())
            "/video_end" -> PromotionNetwork.videoEnd(info.pid) { listener.onPlaybackFinish(ResultAPI()) }
            "/video_close" -> PromotionNetwork.videoClose(
                info.pid,
                scheme.parameter["type"].orEmpty(),
                scheme.parameter["message"].orEmpty(),
                scheme.parameter["runtime"]?.toIntOrNull() ?: 0
            ) { }
            else -> return schemeEventFunc?.invoke(scheme) ?: false
        }
        // The four handled paths report that the link was consumed.
        return true
    }

    /**
     * The don't-show-again store is one JSON object in Property, shaped {type: {pid: expiry in
     * epoch millis}}.
     */
    companion object {
        private const val KEY_DONT_SHOW_AGAIN = "promotion.dont_show_again"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day from the moment of the choice.
         */
        private const val DONT_SHOW_AGAIN_MILLIS = 24 * 60 * 60 * 1000L

        /** How often each page (by pid) was opened since the game started; sent with each init. */
        val pidOpenInfo = JSONObject()

        /** The pids of [type] the player asked not to see again, while that day lasts. */
        fun getDontShowAgainPidListFromType(type: String): JSONArray {
            // Example: an entry saved at 1,000 ms has expiry 86,401,000. At 50,000,000 it is
            // listed; at 90,000,000 it is not. Expired entries stay in storage and are only
            // skipped. The keys are written by dontShowAgain as pid.toString(), so toInt reads
            // them back.
            val pids = JSONArray()
            val byType = dontShowAgain().optJSONObject(type) ?: return pids
            byType.keys().forEach { pid ->
                if (byType.optLong(pid) > System.currentTimeMillis()) pids.put(pid.toInt())
            }
            return pids
        }

        /**
         * A missing value, or one that does not parse, reads as an empty store.
         */
        private fun dontShowAgain(): JSONObject =
            runCatching { JSONObject(Property.INSTANCE.getValue(KEY_DONT_SHOW_AGAIN).orEmpty()) }.getOrDefault(JSONObject())

        /**
         * Reads the whole store, adds or overwrites this pid's expiry under its type, and saves at
         * once. Calling again for the same pid moves its expiry forward.
         */
        internal fun dontShowAgain(type: String, pid: Int) {
            val all = dontShowAgain()
            val byType = all.optJSONObject(type) ?: JSONObject().also { all.put(type, it) }
            byType.put(pid.toString(), System.currentTimeMillis() + DONT_SHOW_AGAIN_MILLIS)
            Property.INSTANCE.setValue(KEY_DONT_SHOW_AGAIN, all.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
