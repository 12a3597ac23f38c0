/*
 * Shows a promotion in a framed layout: onCreateView inflates it, routes the close button to
 * buttonClickedListener.onClose, sets the rounded corner size for the current orientation and then
 * loads the URL, while onCreateWebView supplies the web view found by the "webView" id.
 */
package com.galvivo.promotion.ui

import android.app.Activity
import android.content.res.Configuration
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.ui.Resource.getLayoutId
import com.galvivo.ui.Resource.getViewId
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton

class PromotionViewFrame(activity: Activity, url: String) : PromotionView(activity, url) {

    override fun onCreateView(url: String) {
        mRoot = inflate(mActivity, getLayoutId(mActivity, "promotion_view_frame"), this) as PromotionView
        mRoot.findViewById<HiveAnimationButton>(R.id.frame_close_btn).setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                buttonClickedListener?.onClose()
            }
        })
        val roundedCornerView = mRoot.findViewById<RoundedCornerView>(R.id.rounded_corner)
        if (Util.isPortrait(mActivity)) {
            // Both orientations pass 8.5f, but portrait passes Configuration.ORIENTATION_PORTRAIT
            // with 439f while landscape passes 0 with 456f.
            roundedCornerView.setScaledCornerSize(Configuration.ORIENTATION_PORTRAIT, 439f, 8.5f)
        } else {
            roundedCornerView.setScaledCornerSize(0, 456f, 8.5f)
        }
        showWebView(url)
    }

    override fun onCreateWebView(): HiveWebView {
        return findViewById(getViewId(mActivity, "webView"))
    }
}
