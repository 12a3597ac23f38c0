/*
 * Handles the choices made on the custom review dialog and reports each one to the caller's
 * listener as a CLOSED result, after an OPENED result when the dialog is shown. Every choice first
 * clears the review-showing flag on PromotionImpl and logs a key: the review's ok, next or no key,
 * or the custom button type. The custom button also opens its URL, trying the promotion scheme
 * handler first and falling back to an external view intent. Unlike the legacy review callback, no
 * choice here finishes an activity.
 */
package com.galvivo.promotion

import android.content.Intent
import android.net.Uri
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.customreview.PromotionCustomReviewListener
import com.galvivo.protocol.promotionv2.Review

class PromotionImplShowHiveCustomReviewClosure1x1 internal constructor(
    private val listener: Promotion.PromotionViewListener?,
    private val review: Review,
    private val customReview: Review.ReviewResponse.CustomReview,
    private val protocolCustomReview: Review.ReviewResponse.CustomReview
) : PromotionCustomReviewListener {
    override fun onDialogShow() {
        Logger.i("[Promotion] onDialogShow()")

        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
    }

    override fun onNext() {
        Logger.i("[Promotion] onNext()")

        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyNext)

        listener?.onPromotionView(
            ResultAPI(ResultAPI.Code.Success, "NEXT"),
            Promotion.PromotionViewResultType.CLOSED
        )
    }

    override fun onReview() {
        Logger.i("[Promotion] onReview()")

        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyOk)

        listener?.onPromotionView(
            ResultAPI(ResultAPI.Code.Success, "OK"),
            Promotion.PromotionViewResultType.CLOSED
        )
    }

    override fun onCancel() {
        Logger.i("[Promotion] onCancel()")

        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(review.response.keyNo)

        listener?.onPromotionView(
            ResultAPI(ResultAPI.Code.Success, "NO"),
            Promotion.PromotionViewResultType.CLOSED
        )
    }

    /**
     * The logged key and the result message both come from customReview, while the URL comes from
     * protocolCustomReview.
     */
    override fun onCustom() {
        Logger.i("[Promotion] onCustom()")

        PromotionImpl.mShowingReview = false

        PromotionImpl.logReview(customReview.customButtonType)

        // A blank URL skips opening anything, and the listener is still told CLOSED.
        if (protocolCustomReview.customButtonUrl.isNotBlank()) {
            runCatching {
                // Fall back to an external view intent when the URL is not a promotion scheme
                if (PromotionImpl.processPromotionScheme(Scheme(protocolCustomReview.customButtonUrl)).not()) {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(protocolCustomReview.customButtonUrl)
                    }.also {
                        HiveActivity.recentActivity.startActivityCatching(it)
                    }
                }
            }.onFailure {
                // A failure in building the scheme or launching the intent is only printed, so the
                // listener call below still runs.
                it.printStackTrace()
            }
        }

        listener?.onPromotionView(
            ResultAPI(ResultAPI.Code.Success, customReview.customButtonType),
            Promotion.PromotionViewResultType.CLOSED
        )
    }
}
