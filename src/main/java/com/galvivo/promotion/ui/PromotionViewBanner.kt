/*
 * Shows a promotion as a banner: a web view with a force-button bar and a close button, where
 * pressing either plays an animated vector drawable and releasing inside the control reports to
 * buttonClickedListener. onCreateView inflates the layout, loads the URL through showWebView
 * (which picks an initial scale from screen size), wires both controls in drawOutline and
 * schedules setAutoTextSize to size the force text from the measured button height. The isOnForce
 * and isOnClose flags are shared across touch events so each animation plays only on a state
 * change. For banner-type views the force text follows dontShowAgainPeriod, set at construction
 * and again after configuration changes.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.getResourceContext
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource.getColor
import com.galvivo.ui.Resource.getDrawableId
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getString
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.Util

class PromotionViewBanner : PromotionView {

    /**
     * True while the force bar is drawn pressed; only transitions of this flag start an animation,
     * so repeated DOWN or MOVE events inside the bar do not restart it.
     */
    private var isOnForce: Boolean = false
    private var isOnClose: Boolean = false

    private lateinit var forceTextView: TextView
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var closeBtn: AppCompatImageView

    /**
     * Stays -1 when the three-argument constructor is used, which updateForceTextIfBanner treats
     * as out of range and maps to the 1-day text.
     */
    private var mDontShowAgainPeriod = -1

    constructor(
            activity: Activity,
            webViewInfo: WebViewInfo,
            showAlways: String
    ) : super(activity, webViewInfo, showAlways)

    constructor(
            activity: Activity,
            webViewInfo: WebViewInfo,
            showAlways: String,
            dontShowAgainPeriod: Int
    ) : this(
            activity,
            webViewInfo,
            showAlways) {
        // Stored so onConfigurationChanged can reapply the same period text; the call below needs
        // forceTextView already assigned by drawOutline, or the lateinit access throws.
        mDontShowAgainPeriod = dontShowAgainPeriod
        updateForceTextIfBanner(webViewInfo, forceTextView, dontShowAgainPeriod)
    }

    override fun onCreateView(url: String) {
        //프로모션 뷰 배너 Layout 을 추가
        val resourceContext = mActivity.getResourceContext()
        mRoot = inflate(resourceContext, getLayoutId(resourceContext, "promotion_view_banner"), this) as PromotionView
        mUrl = url
        showWebView(mUrl?:"")
        //force, close 버튼의 반응을 설정
        drawOutline(mWebViewInfo)

        //force 텍스트 크기를 버튼 높이에 맞춰 설정
        setAutoTextSize()
    }

    /**
     * 프로모션 뷰 websettings를 설정한다.
     */
    override fun showWebView(url: String) {
        super.showWebView(url)
        //웹뷰 확대/축소 비율을 디바이스에 비례해서 사이즈 조정
        val isTablet = resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", mActivity.packageName))
        val screen = Util.getScreenSize(mActivity)

        // Integer arithmetic truncates, e.g. a phone 1080 px wide gives 1080 * 95 / 480 = 213, and
        // a tablet 1536 px tall gives 1536 * 30 / 976 = 47.
        val scale = if (isTablet) {
            screen.y * 30 / 976
        } else {
            screen.x * 95 / 480
        }
        mWebView.setInitialScale(scale)
    }

    override fun onCreateWebView(): HiveWebView {
        //웹뷰 설정
        val view = mRoot.findViewById<HiveWebView>(getViewId(mActivity, "promotion_view_custom_webview"))
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        //광고 url에 스크롤 잡히는거 막기.
        view.setOnTouchListener(View.OnTouchListener { _, event ->
            return@OnTouchListener event.action == MotionEvent.ACTION_MOVE
        })
        promotion_view_spinner = findViewById(getViewId(mActivity, "promotion_view_spinner"))
        return view
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // The button height can change with the new layout, so the pre-draw listener is registered
        // again to resize the text once remeasured.
        setAutoTextSize()
        updateForceTextIfBanner(mWebViewInfo, forceTextView, mDontShowAgainPeriod)
    }

    private fun setAutoTextSize() {
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                // Returning true while the button has no height lets the frame draw and keeps the
                // listener for the next pass; once sized it removes itself so the text is set only
                // once.
                override fun onPreDraw(): Boolean {
                    //forceTextView가 measured을 구분하기 위해 force 버튼을 기준으로 사용.
                    if (forceBtn.measuredHeight == 0) {
                        return true
                    }
                    if (viewTreeObserver.isAlive) {
                        viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    //태블릿 여부에 따른 수치
                    val forceTextSizeRatio = if (resources.getBoolean(mActivity.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", mActivity.packageName))) {
                        0.55f
                    } else {
                        0.46f
                    }
                    //px단위 버튼 높이를 기준으로 한 size값을 sp단위로 변환시키는 과정.
                    val textSize = forceTextSizeRatio * forceBtn.measuredHeight / resources.displayMetrics.scaledDensity
                    forceTextView.textSize = textSize
                    // Returning false cancels this draw pass so the frame is redrawn with the new
                    // text size.
                    return false
                }
            })
        }
    }

    private fun drawOutline(webViewInfo: WebViewInfo) {
        //Force 버튼 영역 레이아웃
        val topBarLayout = findViewById<ConstraintLayout>(getViewId(mActivity, "promotion_view_banner_force_layout"))
        forceBtn = findViewById(getViewId(mActivity, "promotion_view_banner_force_btn"))
        forceTextView = findViewById(getViewId(mActivity, "promotion_view_banner_force_textview"))
        //Force 버튼

        topBarLayout.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, motionEvent)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }
                MotionEvent.ACTION_UP -> if (isOnForce) {
                    isOnForce = false
                    // A release inside reports onForce with the view type and pid, then onClose;
                    // clearing the listener afterwards makes any later tap on either control do
                    // nothing.
                    if (isViewInside(view, motionEvent) && buttonClickedListener != null) {
                        buttonClickedListener?.onForce(webViewInfo.typeWebView, webViewInfo.pid)
                        buttonClickedListener?.onClose()
                        buttonClickedListener = null
                    }
                }
                MotionEvent.ACTION_CANCEL -> if (isOnForce) {
                    isOnForce = false
                    startForceOffAnimation()
                }
                else -> return@setOnTouchListener false
            }
            true
        }

        //Close 버튼
        closeBtn = findViewById(getViewId(mActivity, "promotion_view_banner_close_btn"))
        // Mirrors the force handler, but a release inside reports only onClose.
        closeBtn.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(view, motionEvent)) {
                        if (!isOnClose) {
                            isOnClose = true
                            startCloseOnAnimation()
                        }
                    } else {
                        if (isOnClose) {
                            isOnClose = false
                            startCloseOffAnimation()
                        }
                    }
                }
                MotionEvent.ACTION_UP -> if (isOnClose) {
                    isOnClose = false
                    if (isViewInside(view, motionEvent) && buttonClickedListener != null) {
                        buttonClickedListener?.onClose()
                        buttonClickedListener = null
                    }
                }
                MotionEvent.ACTION_CANCEL -> if (isOnClose) {
                    isOnClose = false
                    startCloseOffAnimation()
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /*
    * dontShowAgainPeriod가 1~7 범위 밖일때는 1일 문구를 사용하고, 범위 내일때는 해당 기간의 문구를 사용한다.
    */
    private fun updateForceTextIfBanner(webViewInfo: WebViewInfo, forceTextView: TextView, dontShowAgainPeriod: Int) {
        // Other view types keep whatever text the layout already provides.
        if (webViewInfo.typeWebView == "banner") {
            //forcePeriod(dontShowAgainPeriod)의 default값은 1일.
            val temp = if (dontShowAgainPeriod in 1..7) dontShowAgainPeriod else 1
            val forcePeriodStyle = getString(mActivity, "hive_promotion_style_banner_dont_show_again_period_$temp")
            // A missing string leaves the current text unchanged.
            if (forcePeriodStyle != null) {
                forceTextView.text = forcePeriodStyle
            }
        }
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) return false
        // Coordinates are relative to the touched view, and a point exactly on the measured right
        // or bottom edge still counts as inside.
        return !(e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    private fun startForceOnAnimation() {
        val drawable = getDrawableId(mActivity, "promotion_banner_force_from_off_to_on")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(mActivity, drawable)

        // A null drawable from create is skipped, but the text colour below is still switched.
        animatedVectorDrawableCompat?.run {
            forceBtn.setImageDrawable(this)
            start()
        }
        //force text color change
        forceTextView.setTextColor(getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_on_color"))
    }

    private fun startForceOffAnimation() {
        val drawable = getDrawableId(mActivity, "promotion_banner_force_from_on_to_off")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(mActivity, drawable)
        animatedVectorDrawableCompat?.run {
            forceBtn.setImageDrawable(this)
            start()
        }

        forceTextView.setTextColor(getColor(mActivity, "com_galvivo_sdk_promotion_banner_force_text_off_color"))
    }

    private fun startCloseOnAnimation() {
        val animDrawable = getDrawableId(mActivity, "promotion_banner_close_from_down_to_up")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(mActivity, animDrawable)
        animatedVectorDrawableCompat?.run {
            closeBtn.setImageDrawable(this)
            start()
        }
    }

    private fun startCloseOffAnimation() {
        val animDrawable = getDrawableId(mActivity, "promotion_banner_close_from_up_to_down")
        val animatedVectorDrawableCompat = AnimatedVectorDrawableCompat.create(mActivity, animDrawable)
        animatedVectorDrawableCompat?.run {
            closeBtn.setImageDrawable(this)
            start()
        }
    }
}
