/*
 * Full-screen news view that inflates a web view layout with back and close buttons. The back
 * button's visibility follows showBackButton, and close finishes the hosting activity. Once
 * attached to a window, it applies the display-cutout settings to the inflated root.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

internal class NewsV2FullScreenView : NewsV2View {

    private var closeBtn: HiveAnimationButton? = null
    private var backBtn: HiveAnimationButton? = null
    /**
     * Assigned in onCreateView. The button setup and onAttachedToWindow both read it, so
     * onCreateView must run first.
     */
    private lateinit var rootView: ViewGroup

    constructor(
        activity: Activity,
        url: String = "",
        basePostData: JSONObject? = null,
        showBackButton: Boolean = true
    ) : super(activity, url, basePostData, showBackButton) {
        setViewType(ViewType.FullScreenView)
        initialize()
    }

    /**
     * rootView must be set before the button helpers run, because both look up their views through
     * it.
     */
    override fun onCreateView() {
        rootView = View.inflate(activity, R.layout.news_v2_fullscreen_view, this) as ViewGroup
        setWebView(rootView.findViewById<HiveWebView>(R.id.webView))
        initBackButton()
        initCloseButton()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Util.setDisplayCutoutNever(rootView)
        Util.setOnDisplayCutoutNever(rootView)
    }

    private fun initBackButton() {
        backBtn = rootView.findViewById<HiveAnimationButton>(R.id.back_imageView)
            .apply {
                setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        onBackPressed()
                    }
                })
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
            }
    }

    private fun initCloseButton() {
        closeBtn = rootView.findViewById<HiveAnimationButton>(R.id.close_imageView)
            .apply {
                setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        // Finishes the whole activity, whatever the web view's navigation state.
                        activity.finish()
                    }
                })
            }
    }
}
