/*
 * Relays offerwall dialog events to the caller's listener and tears down the shared dialog state
 * in PromotionImpl. Both close paths post their work to the main looper with a 100 ms delay. The
 * work dismisses the offerwall on the stored dialog, clears the offerwall listener and the showing
 * flag, reports the result, nulls the stored dialog and finishes the activity. The two paths
 * differ only in the result type: GOBACK when a scheme is passed, CLOSED otherwise.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

class OfferwallDialogCallback internal constructor(
    private val activity: Activity,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?
) : PromotionDialog.PromotionDialogListener {

    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        Handler(Looper.getMainLooper()).postDelayed({
            // If mPromotionDialog is already null, no dismiss or listener call happens, but the
            // activity still finishes.
            PromotionImpl.mPromotionDialog?.apply {
                dismissOfferwall()
                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false

                LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())

                listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
            }

            PromotionImpl.mPromotionDialog = null

            activity.finish()
        }, 100)
    }

    override fun needDialogClosed(result: ResultAPI) {
        Handler(Looper.getMainLooper()).postDelayed({
            PromotionImpl.mPromotionDialog?.apply {
                dismissOfferwall()

                PromotionImpl.mPromotionDialogOfferwallListener = null
                PromotionImpl.mShowingOfferwall = false

                LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())

                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            }

            PromotionImpl.mPromotionDialog = null

            activity.finish()
        }, 100)
    }

    override fun onDialogShow() {
        ResultAPI().let {
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.toString())

            listener?.onPromotionView(it, Promotion.PromotionViewResultType.OPENED)
        }
    }

    override fun onPlaybackStart(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
    }

    /**
     * Finishing playback also finishes the activity, while the start of playback leaves it open.
     */
    override fun onPlaybackFinish(result: ResultAPI) {
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)

        activity.finish()
    }
}
