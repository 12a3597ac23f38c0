/*
 * Works like the framed banner but inflates the full-screen layout, loads the url and forwards a
 * close tap to onClose.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.view.View
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource

/** A custom content (view, board, direct link) over the whole screen, with a close button. */
internal class PromotionCustomViewFullscreen(activity: Activity, url: String) : PromotionView(activity, url) {
    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, Resource.getLayoutId(mActivity, "promotion_view_full"), this) as PromotionView
        showWebView(url)
        findViewById<View>(Resource.getViewId(mActivity, "iv_promotion_view_full_close_button")).setOnClickListener { buttonClickedListener?.onClose() }
    }

    /**
     * The WebView is looked up in the inflated layout, so it is not found before onCreateView has
     * inflated it.
     */
    override fun onCreateWebView(): HiveWebView = findViewById(Resource.getViewId(mActivity, "promotion_view_full_webview"))
}
