/*
 * Hosts the legacy review dialog inside an activity lifecycle. On creation it builds the dialog
 * from PromotionImpl's review model with a LegacyReviewDialogCallback bound to the same activity,
 * and shows it at once. Configuration changes are passed on to the dialog.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.promotion.ui.PromotionReviewDialog
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.ui.OnActivityLifecycle

class PromotionImplShowHiveLegacyReviewClosure internal constructor(
    private val review: Review,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate, and the other callbacks assume onCreate has already run.
     */
    lateinit var promotionReviewDialog: PromotionReviewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        promotionReviewDialog =
            PromotionReviewDialog(
                activity,
                PromotionImpl.reviewModel(review),
                LegacyReviewDialogCallback(
                    review,
                    apiName,
                    listener,
                    activity
                )
            )

        promotionReviewDialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        promotionReviewDialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onDestroy(activity: Activity) {
        // When destruction was not started by a call to finish, the dialog is cancelled here.
        if (isCalledFinish.not()) {
            promotionReviewDialog.cancel()
        }

        super.onDestroy(activity)
    }
}
