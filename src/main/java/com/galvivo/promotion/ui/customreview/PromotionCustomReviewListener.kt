package com.galvivo.promotion.ui.customreview

import com.galvivo.promotion.ui.PromotionReviewDialog

/** The review dialog's listener when the server adds its own button to it. */
interface PromotionCustomReviewListener : PromotionReviewDialog.PromotionReviewDialogListener {
    fun onCustom()
}
