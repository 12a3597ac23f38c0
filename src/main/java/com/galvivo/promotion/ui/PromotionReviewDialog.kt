package com.galvivo.promotion.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.core.startActivityCatching
import com.galvivo.promotion.ui.customreview.PromotionCustomReviewListener
import com.galvivo.promotion.ui.model.Review

/**
 * Asks the player for a review: OK opens the market page ([Review.url]) and reports onReview, "no"
 * onCancel, "next" onNext; a [customButtonLabel] adds the server's own button (onCustom). Leaving
 * with back counts as "no".
 */
class PromotionReviewDialog @JvmOverloads constructor(
    private val activity: Activity,
    private val review: Review,
    private val listener: PromotionReviewDialogListener,
    private val customButtonLabel: String? = null
) : Dialog(activity) {
    interface PromotionReviewDialogListener {
        fun onReview()
        fun onNext()
        fun onCancel()
        fun onDialogShow()
    }

    init {
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // The dialog's theme shows no window title, so the server's title heads the content.
            addView(TextView(activity).apply { text = review.title; setTypeface(typeface, Typeface.BOLD) })
            addView(TextView(activity).apply { text = review.msg })
            addButton(review.ok) {
                if (review.url.isNotBlank()) activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(review.url)))
                listener.onReview()
            }
            addButton(review.next) { listener.onNext() }
            addButton(review.no) { listener.onCancel() }
            if (!customButtonLabel.isNullOrBlank() && listener is PromotionCustomReviewListener) addButton(customButtonLabel) { listener.onCustom() }
        })
        setCanceledOnTouchOutside(false)
        setOnCancelListener { listener.onCancel() }
        setOnShowListener { listener.onDialogShow() }
    }

    private fun LinearLayout.addButton(label: String, onClick: () -> Unit) {
        addView(Button(activity).apply {
            text = label
            setOnClickListener {
                dismiss()
                onClick()
            }
        })
    }

    /** The dialog lays itself out again in the new orientation; nothing is rebuilt. */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        window?.decorView?.requestLayout()
    }
}
