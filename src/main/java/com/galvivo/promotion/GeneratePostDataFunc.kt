/*
 * Adapts web view info and a string into post data by delegating to
 * PromotionImpl.generatePromotionViewPostData.
 */
package com.galvivo.promotion

import com.galvivo.promotion.ui.PromotionView

internal object GeneratePostDataFunc: (PromotionView.WebViewInfo, String) -> String {
    override fun invoke(webViewInfo: PromotionView.WebViewInfo, s: String): String {
        return PromotionImpl.generatePromotionViewPostData(webViewInfo, s)
    }
}
