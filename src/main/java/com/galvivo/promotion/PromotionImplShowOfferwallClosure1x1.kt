/*
 * Hosts a forced offerwall PromotionDialog inside an activity lifecycle. On creation it converts
 * the web view list and wires in the dialog callback, scheme handler, post-data generator and web
 * chrome client. It stores the dialog in PromotionImpl.mPromotionDialog and then shows it.
 * Activity results are forwarded to PromotionImpl.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle

class PromotionImplShowOfferwallClosure1x1 internal constructor(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    lateinit var dialog: PromotionDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = PromotionDialog.Builder(
            activity,
            PromotionImpl.convertWebViewInfoList(webViewInfoList),
            OfferwallDialogCallback(activity, apiName, listener)
        ).setForced(true)
            .setSchemeEventFunc(SchemeEventFunc)
            .setGeneratePostDataFunc(GeneratePostDataFunc)
            .setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
            .build().also {
                // Stored before show so that OfferwallDialogCallback can find and dismiss it
                // later.
                PromotionImpl.mPromotionDialog = it
            }

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // On destroy, any registered dialog listener is sent needDialogClosed with a default
        // result before the dialog is dismissed and the showing flag is cleared.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())

        if (isCalledFinish.not()) {
            dialog.dismiss()
        }

        PromotionImpl.mShowingOfferwall = false

        super.onDestroy(activity)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }
}
