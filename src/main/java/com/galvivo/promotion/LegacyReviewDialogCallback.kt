/*
 * Turns presses in the legacy review dialog into listener results. Each of the three button
 * callbacks clears the shared review-showing flag on PromotionImpl, logs the review key for that
 * button, reports a Success result with type CLOSED and finishes the host activity. The message is
 * OK for review, NEXT for next and NO for cancel. Showing the dialog only reports OPENED and
 * leaves the activity running.
 */
package com.galvivo.promotion

import android.app.Activity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionReviewDialog
import com.galvivo.protocol.promotionv2.Review

class LegacyReviewDialogCallback internal constructor(
    private val review: Review,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val activity: Activity
) : PromotionReviewDialog.PromotionReviewDialogListener {
    override fun onReview() {
        // The flag is reset before any logging or reporting, so it is already false when the
        // listener runs.
        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyOk)

        ResultAPI(ResultAPI.Code.Success, "OK").let {
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.toString())

            listener?.onPromotionView(it, Promotion.PromotionViewResultType.CLOSED)
        }

        activity.finish()
    }

    override fun onNext() {
        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyNext)

        ResultAPI(ResultAPI.Code.Success, "NEXT").let {
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.toString())

            listener?.onPromotionView(it, Promotion.PromotionViewResultType.CLOSED)
        }

        activity.finish()
    }

    override fun onCancel() {
        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyNo)

        ResultAPI(ResultAPI.Code.Success, "NO").let {
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.toString())

            listener?.onPromotionView(it, Promotion.PromotionViewResultType.CLOSED)
        }

        activity.finish()
    }

    /**
     * Uses a default ResultAPI, unlike the close paths, and does not finish the activity.
     */
    override fun onDialogShow() {
        ResultAPI().let {
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.toString())

            listener?.onPromotionView(it, Promotion.PromotionViewResultType.OPENED)
        }
    }
}
