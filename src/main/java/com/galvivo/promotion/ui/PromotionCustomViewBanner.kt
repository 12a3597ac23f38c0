/*
 * Builds a framed promotion view: it inflates the frame layout into itself, loads the url and
 * turns a tap on the close button into the listener's onClose.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton

/** A custom content (spot) in a frame with a close button, over part of the screen. */
internal class PromotionCustomViewBanner(activity: Activity, url: String) : PromotionView(activity, url) {
    override fun onCreateView(url: String) {
        // View.inflate with a root returns that root, so mRoot is this view itself and the cast
        // holds.
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_frame"), this) as PromotionView
        showWebView(url)
        findViewById<HiveAnimationButton>(Resource.getViewId(mActivity, "frame_close_btn")).setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                buttonClickedListener?.onClose()
            }
        })
    }

    override fun onCreateWebView(): HiveWebView = findViewById(Resource.getViewId(mActivity, "webView"))
}
