/*
 * Chooses how to show a store review. A failed response is logged and dropped. For the google and
 * google_vn markets with Play Services available, the GoogleInAppReview module launches the in-app
 * review flow, or a warning is logged if that module is not present. Every other case falls
 * through to PromotionImpl.internalShowReview.
 */
package com.galvivo.promotion

import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.protocol.promotionv2.Review

internal object PromotionImplShowNativeReviewClosure: (Review) -> Unit {
    override fun invoke(review: Review) {
        if (review.response.isFailure) {
            LoggerImpl.w("[Promotion::showNativeReview] response is failed")

            return
        }

        val market = review.response.market
        val isPlayServicesAvailable = Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)

        // Google markets with Play Services use the in-app review flow
        if (market == "google" || market == "google_vn") {
            // A Google market without Play Services falls through to the internal review, for
            // example google_vn on a device that lacks them.
            if (isPlayServicesAvailable) {
                HiveModuleManager.getHiveModule(GoogleInAppReview::class.java.name).let {
                    if (it is GoogleInAppReview) {
                        it.launchReviewFlow(HiveActivity.recentActivity)
                    } else {
                        LoggerImpl.w("[Promotion::showNativeReview] ::Extension_Google_Base is not included.")
                    }
                }

                return
            }
        }

        PromotionImpl.internalShowReview(review)
    }
}
