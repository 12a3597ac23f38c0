/*
 * Shows a promotion as a tappable image banner rather than a web page. onCreateView inflates the
 * banner layout into this view, hides the web view and spinner, wires touch handling on the image
 * and on the force and close buttons, fills in the optional remaining-time row and leaves the
 * whole view invisible. show() picks the image URL for the current orientation and has Glide load
 * it from cache only into the image view. The isOnForce and isOnClose flags track button press
 * state and drive on/off vector animations. Text sizes come from the force button's measured
 * height on the first pre-draw after creation or a configuration change.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

import kotlin.jvm.internal.Ref

class PromotionViewImageBanner : PromotionView {
    /**
     * isOnForce and isOnClose are true only while a touch is pressed inside the matching button;
     * ACTION_UP fires a callback only when its flag is still set.
     */
    private var isOnForce = false
    private var isOnClose = false
    private lateinit var imageView: ImageView
    /**
     * Receives image taps; it can only be set through setOnPromotionViewImageBannerListener, which
     * ignores null.
     */
    internal var promotionViewImageViewBanner: PromotionViewImageBannerListener? = null
    internal lateinit var imageBannerInstance: PromotionViewImageBanner
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: TextView
    private lateinit var closeBtn: AppCompatImageView

    private lateinit var remainTimeTitleTextView: TextView
    private lateinit var remainTimeTextView: TextView

    /**
     * elapsedRealtime of the last accepted image tap, used by the debounce in setupImageView.
     */
    private var mLastClickTime: Long = 0

    internal var targetMainLayout: FrameLayout? = null

    /**
     * Stays -1 unless the four-argument constructor is used; updateForceTextIfBanner maps any
     * value outside 1..7 to 1.
     */
    private var mDontShowAgainPeriod = -1

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    constructor(
        activity: Activity,
        webViewInfo: WebViewInfo,
        showAlways: String,
        dontShowAgainPeriod: Int
    ) : this(activity, webViewInfo, showAlways) {
        mDontShowAgainPeriod = dontShowAgainPeriod

        // forceTextView is lateinit and only assigned in drawOutline, so onCreateView must already
        // have run by this point or this access throws UninitializedPropertyAccessException.
        updateForceTextIfBanner(webViewInfo, forceTextView, dontShowAgainPeriod)
    }

    /**
     * A null listener is ignored, so passing null cannot clear an existing listener.
     */
    fun setOnPromotionViewImageBannerListener(listener: PromotionViewImageBannerListener?) {
        if (listener != null) {
            promotionViewImageViewBanner = listener
        }
    }

    override fun onCreateView(url: String) {
        val context = mActivity.getResourceContext()
        // View.inflate with this as the root attaches the layout to this view and returns the
        // root, so mRoot is this view itself.
        mRoot = inflate(context, Resource.getLayoutId(context, "promotion_view_banner"), this) as PromotionView
        imageView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_imageview"))
        mWebView = HiveWebView(mActivity)
        remainTimeTitleTextView =
            mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_title_textView"))
        remainTimeTextView = mRoot.findViewById(Resource.getViewId(mActivity, "remain_time_textView"))
        // Order matters: setupImageView needs imageView, and drawOutline assigns forceBtn and
        // forceTextView, which the pre-draw listener registered by setAutoTextSize reads.
        setupImageView()
        drawRemainTimeLayout()
        drawOutline(mWebViewInfo)

        setAutoTextSize()

        imageBannerInstance = this
        visibility = View.INVISIBLE

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setAutoTextSize()


        // Re-resolves the string for the new configuration, because the text set earlier came from
        // the old resources.
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    override fun showWebView(url: String) {
        super.showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView {
        // Returns the web view already present in the banner layout, kept hidden because only the
        // image is shown.
        val webView : HiveWebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView.visibility = View.GONE
        return webView
    }


    private fun setupImageView() {
        val webView: WebView = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_custom_webview"))
        webView.visibility = View.GONE
        promotion_view_spinner = mRoot.findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))
        promotion_view_spinner?.visibility = View.GONE

        // Debounce: an ACTION_UP within 1000 ms of the last accepted one returns false without
        // notifying. For example, taps at 5000 and 5600 ms send one onTouch, and a tap at 6200 ms
        // is accepted again. Every other event returns true, so the image keeps the gesture.
        imageView.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val now: Long = SystemClock.elapsedRealtime()
                if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
                    return@setOnTouchListener false
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                promotionViewImageViewBanner?.onTouch(mWebViewInfo)
            }
            return@setOnTouchListener true
        }
        imageView.visibility = View.VISIBLE
    }

    override fun show() {
        // The holder is passed, together with this view, to the Glide listener; it stays null when
        // bannerDetail is null.
        val imagePath = Ref.ObjectRef<String>()
        mWebViewInfo.bannerDetail?.let { bannerDetail ->
            imagePath.element = if (Util.isPortrait(mActivity)) {
                bannerDetail.portImageUrl
            } else {
                bannerDetail.landImageUrl
            }

            // Falls back to the generic imageUrl when the portrait or landscape URL is null or
            // blank.
            if (imagePath.element.isNullOrBlank()) {
                imagePath.element = bannerDetail.imageUrl
            }
        }

        // onlyRetrieveFromCache(true) stops Glide from using the network, so an image that is not
        // already cached fails to load, and that failure goes to the listener.
        Glide.with(mActivity)
            .load(imagePath.element)
            .onlyRetrieveFromCache(true)
            .listener(PromotionViewImageBannerShow2(imagePath, this))
            .into(imageView)
    }

    override fun reCreate() {
        // Clears all children and inflates again, so views, listeners and the image are rebuilt
        // for the current configuration.
        this.removeAllViewsInLayout()
        onCreateView(mUrl ?: "")
        show()
    }


    private fun drawRemainTimeLayout() {
        // TextUtils.equals is null-safe and case-sensitive, so the row appears only for exactly
        // "y" with a non-blank message and time; otherwise the layout keeps its XML visibility.
        if (!TextUtils.equals("y", mWebViewInfo.bannerDetail?.eventPeriod?.visiable)) return
        if (mWebViewInfo.bannerDetail?.eventPeriod?.message.isNullOrBlank()) return
        if (mWebViewInfo.bannerDetail?.eventPeriod?.time.isNullOrBlank()) return
        val remainTimeLayout = mRoot.findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_banner_remain_time_layout"))
        remainTimeLayout.visibility = View.VISIBLE
        remainTimeTitleTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.message
        remainTimeTextView.text = mWebViewInfo.bannerDetail?.eventPeriod?.time
    }

    private fun setAutoTextSize() {
        // A new listener is added on each call; it removes itself after the first pass in which
        // forceBtn has been measured.
        if (this.viewTreeObserver.isAlive) {
            this.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {

                    // Returning true lets the frame draw and keeps the listener waiting until
                    // layout gives the button a height.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }


                    if (this@PromotionViewImageBanner.viewTreeObserver.isAlive) {
                        this@PromotionViewImageBanner.viewTreeObserver.removeOnPreDrawListener(this)
                    }

                    val isTablet = this@PromotionViewImageBanner.resources.getBoolean(
                        mActivity.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", mActivity.packageName)
                    )

                    val forceTextRatioToHeight: Float = if (isTablet) 0.55f else 0.46f
                    val remainTimeTitleTextRatioToTimeText: Float = if (isTablet) 0.9f else 0.86f

                    // Converts pixels to sp. For example, a phone with a height of 92 px and a
                    // scaledDensity of 2.0 gives 92 × 0.46 / 2 = 21.16 sp, and the remaining-time
                    // texts get 21.16 × 0.86 ≈ 18.2 sp.
                    val forceTextSize: Float = (forceBtn.measuredHeight * forceTextRatioToHeight) / resources.displayMetrics.scaledDensity
                    forceTextView.setTextSize(forceTextSize)

                    remainTimeTitleTextView.setTextSize(forceTextSize * remainTimeTitleTextRatioToTimeText)
                    remainTimeTextView.setTextSize(forceTextSize * remainTimeTitleTextRatioToTimeText)
                    // Returning false cancels this draw so the next frame uses the new sizes.
                    return false
                }
            })
        }
    }

    private fun drawOutline(webViewInfo: WebViewInfo) {
        val promotionViewBannerForceLayout =
            findViewById<ConstraintLayout>(Resource.getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_force_textview"))
        // Press state machine: DOWN and a MOVE back inside turn the button on, while a MOVE
        // outside or CANCEL turns it off. Only an UP inside while on fires the action.
        promotionViewBannerForceLayout.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP      -> if (isOnForce) {
                    isOnForce = false
                    if (isViewInside(v, event)) {
                        if (buttonClickedListener != null) {
                            // Sends onForce then onClose, then clears buttonClickedListener so a
                            // later release cannot fire either callback again.
                            buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                            buttonClickedListener?.onClose()
                            buttonClickedListener = null
                        }
                    }
                }
                MotionEvent.ACTION_MOVE    -> if (isViewInside(v, event)) {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }

                } else {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                    } else {
                        //noop
                    }
                }
                MotionEvent.ACTION_DOWN    -> if (!isOnForce) {
                    isOnForce = true
                    startForceOnAnimation()
                }
                MotionEvent.ACTION_CANCEL  -> if (isOnForce) {
                    isOnForce = false
                    startForceOffAnimation()
                }
                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }
        closeBtn = findViewById(Resource.getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Same state machine as the force layout, but a release only sends onClose.
        closeBtn.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP      -> if (isOnClose) {
                    isOnClose = false
                    if (isViewInside(v, event)) {
                        if (buttonClickedListener != null) {
                            buttonClickedListener?.onClose()
                            buttonClickedListener = null
                        }
                    }
                }
                MotionEvent.ACTION_MOVE    -> if (isViewInside(v, event)) {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                } else {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                    } else {
                        //noop
                    }
                }
                MotionEvent.ACTION_DOWN    -> if (!isOnClose) {
                    isOnClose = true
                    startCloseOnAnimation()
                }
                MotionEvent.ACTION_CANCEL  -> if (isOnClose) {
                    isOnClose = false
                    startCloseOffAnimation()
                }
                else -> return@setOnTouchListener false
            }
            return@setOnTouchListener true
        }
    }

    private fun updateForceTextIfBanner(webView: WebViewInfo, forceTextView: TextView, dontShowAgainPeriod: Int) {
        if (webView.typeWebView == "banner") {
            // A period of 3 selects the "_3" string, while 0, -1 or 8 fall back to "_1". The text
            // changes only when Resource.getString returns a value.
            val period = if (dontShowAgainPeriod in 1..7) dontShowAgainPeriod else 1
            val resourceStringId = Resource.getString(mActivity, "hive_promotion_style_banner_dont_show_again_period_$period")
            resourceStringId?.let { forceTextView.text = it }
        }
    }


    /**
     * Only stores the layout in targetMainLayout and adds nothing to it.
     */
    fun addViewSelf(mMainLayout: FrameLayout) {
        targetMainLayout = mMainLayout
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        return if (v != null) {
            // Event coordinates are relative to v, and the edges count as inside: 0 ≤ x ≤
            // measuredWidth and 0 ≤ y ≤ measuredHeight.
            if (e.x >= 0 && e.y >= 0 && !(e.x > v.measuredWidth) && !(e.y > v.measuredHeight)) {
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Each call creates a fresh drawable, so the animation starts from its beginning. If creation
     * returns null, the image is left as it is but the text colour still changes.
     */
    private fun startForceOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val animatedVectorDrawableCompat =
            AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animatedVectorDrawableCompat != null) {
            forceBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))

    }

    private fun startForceOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animatedVectorDrawableCompat =
            AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animatedVectorDrawableCompat != null) {
            forceBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
        forceTextView.setTextColor(Resource.getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    /**
     * The close animations change only the button image; there is no text to recolour.
     */
    private fun startCloseOnAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animatedVectorDrawableCompat =
            AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animatedVectorDrawableCompat != null) {
            closeBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
    }

    private fun startCloseOffAnimation() {
        val drawableId = Resource.getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animatedVectorDrawableCompat =
            AnimatedVectorDrawableCompat.create(mActivity, drawableId)
        if (animatedVectorDrawableCompat != null) {
            closeBtn.setImageDrawable(animatedVectorDrawableCompat)
            animatedVectorDrawableCompat.start()
        }
    }

    companion object {
        /**
         * In milliseconds, compared against SystemClock.elapsedRealtime.
         */
        private const val MIN_CLICK_INTERVAL: Long = 1000
    }

    interface PromotionViewImageBannerListener {
        fun onTouch(webViewInfo: WebViewInfo)
        fun onLoadingComplete(webViewInfo: WebViewInfo)
    }
}
