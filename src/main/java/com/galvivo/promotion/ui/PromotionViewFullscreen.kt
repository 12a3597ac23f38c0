/*
 * Shows a promotion page in a fullscreen web view with a close button that animates while pressed
 * and reports a close to buttonClickedListener. The base PromotionView constructor calls
 * onCreateView, which inflates the layout, shows the URL and wires up the close button, so
 * closeBtn is already set when the init block reads its margin. onCreateWebView gives the base
 * class the web view and also stores the spinner and a styled loading bar. On Android P and later
 * the close button's top margin is pushed below the display cutout, both by an insets listener and
 * once when the view is attached. isOnClose is the pressed state that the touch handler and both
 * vector animations depend on.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource

/**
 * Fullscreen WebView(with Close Button)
 *
 */
internal class PromotionViewFullscreen : PromotionView {
    /**
     * True while the button shows its pressed state; each handler checks it so the same animation
     * is never started twice in a row.
     */
    private var isOnClose = false

    /**
     * Top margin from the layout without any cutout inset; the insets listener adds the current
     * inset to this base value, so the margin does not grow.
     */
    private var defaultCloseButtonMargin = 0
    private lateinit var closeBtn: AppCompatImageView

    // PromotionView's constructor runs onCreateView before the initialisers above, so the margin
    // read there is read again here.
    init {
        defaultCloseButtonMargin = (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin
    }

    constructor(activity: Activity, url: String) : super(activity, url)

    constructor(activity: Activity, url: String, useCutout: Boolean) : super(activity, url, useCutout)

    constructor(activity: Activity, webViewInfo: WebViewInfo, showAlways: String) : super(activity, webViewInfo, showAlways)

    override fun onCreateView(url: String) {
        // The inflated root goes into mRoot, and the web view and close button are looked up only
        // after this, so inflation must come first.
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView
        showWebView(url)
        drawCloseButton(mWebViewInfo.typeWebView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // displayCutout exists only from API 28, and missing insets or no cutout give 0. This adds
        // to the current margin, so a margin of 16 px with a 24 px inset becomes 40 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val windowInsets = mActivity.window.decorView.rootWindowInsets
            val topInset = windowInsets?.displayCutout?.safeInsetTop ?: 0

            closeBtn.let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin += topInset
            }
        }
    }

    override fun onCreateWebView(): HiveWebView {
        val hiveWebView = findViewById<HiveWebView>(Resource.getViewId(mActivity, "promotion_view_full_webview"))

        promotion_view_spinner = findViewById(Resource.getViewId(mActivity, "promotion_view_spinner"))

        val progress = findViewById<ProgressBar>(Resource.getViewId(mActivity, "promotion_view_full_loadingbar"))

        // The tint and the fourfold vertical stretch are applied only above API 21; older devices
        // keep the theme's look for the bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            progress.progressTintList = ColorStateList.valueOf(-0xFF7A21)
            progress.progressBackgroundTintList = ColorStateList.valueOf(-0x232324)
            progress.scaleY = 4f
        }

        promotion_view_full_loadingbar = progress

        return hiveWebView
    }

    private fun drawCloseButton(typeWebView: String) {
        closeBtn = findViewById(Resource.getViewId(mActivity, "iv_promotion_view_full_close_button"))
        // A zero margin means the init block has not run yet, which is the case during the base
        // constructor; a layout margin that really is 0 is just read again.
        if (defaultCloseButtonMargin == 0) {
            defaultCloseButtonMargin = (closeBtn.layoutParams as ConstraintLayout.LayoutParams).topMargin
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The listener sets the margin instead of adding to it, so a base of 16 px and an
                // inset of 24 px give 40 px on every dispatch and repeated passes never stack. The
                // relayout is posted so it runs after the dispatch returns, and the insets are
                // returned unchanged for other views.
                closeBtn.setOnApplyWindowInsetsListener { _, insets ->
                    // set new top margin
                    val topInset = insets.displayCutout?.safeInsetTop ?: 0
                    val params = (closeBtn.layoutParams as ConstraintLayout.LayoutParams)
                    params.topMargin = defaultCloseButtonMargin + topInset
                    Handler(Looper.getMainLooper()).post {
                        closeBtn.requestLayout()
                        closeBtn.invalidate()
                    }
                    insets
                }
            }
        } catch (e: Exception) {
            Logger.w("[PromotionViewFullscreen] drawCloseButton()\ne: " + e.message)
        }

        // Each of the four handled actions returns true, so the button gets the whole gesture.
        // Example: DOWN plays the on animation, a MOVE outside the button plays the off animation
        // and clears isOnClose, and the later UP does nothing, so dragging off the button cancels
        // the close.
        closeBtn.setOnTouchListener { v, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClose) {
                        isOnClose = true
                        startCloseOnAnimation()
                    }
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_UP -> {
                    if (isOnClose) {
                        isOnClose = false
                        // An UP outside the bounds without an earlier MOVE out clears the state
                        // without closing and without playing the off animation.
                        if (isViewInside(v, e))
                            buttonClickedListener?.onClose()
                    }
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, e)) {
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
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_CANCEL -> {
                    if (isOnClose) {
                        isOnClose = false
                        startCloseOffAnimation()
                    }
                    return@setOnTouchListener true
                }

                else -> {
                    // Other actions are not consumed and leave isOnClose unchanged.
                    return@setOnTouchListener false
                }
            }
        }
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        // Coordinates are relative to the view and the edges count as inside: for a 48 px wide
        // button x = 48 is inside and x = 48.5 is outside.
        return v != null && !(e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight)
    }

    private fun startCloseOnAnimation() {
        // A new drawable is created on each call, so the animation starts from its first frame; if
        // it cannot be created, the image stays as it is.
        val resId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_down_to_up")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, resId)
        animation?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }

    /**
     * The reverse of startCloseOnAnimation, using the drawable that animates from up to down.
     */
    private fun startCloseOffAnimation() {
        val resId = Resource.getDrawableId(mActivity, "promotion_news_fullscreen_close_from_up_to_down")
        val animation = AnimatedVectorDrawableCompat.create(mActivity, resId)
        animation?.let {
            closeBtn.setImageDrawable(it)
            it.start()
        }
    }
}
