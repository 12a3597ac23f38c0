/*
 * Inflates the adult-confirm dialog layout without a parent. It then looks up the web view, the
 * spinner and three buttons by id once each, in the property initializers.
 */
package com.galvivo.service.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.widget.ContentLoadingProgressBar
import com.galvivo.core.webview.HiveWebView
import com.galvivo.service.R
import com.galvivo.ui.view.HiveAnimationButton

/** The views of hive_authv4_adult_confirm_dialog, as view binding would give them. */
class HiveAuthv4AdultConfirmDialogBinding private constructor(val root: FrameLayout) {
    /**
     * If the layout lacks one of these ids, findViewById returns null and assigning it to the
     * non-null property throws at construction.
     */
    val hiveAdultConfirmWebview: HiveWebView = root.findViewById(R.id.hive_adult_confirm_webview)
    val hiveAdultConfirmWebviewSpinner: ContentLoadingProgressBar = root.findViewById(R.id.hive_adult_confirm_webview_spinner)
    val hiveAdultConfirmGobackBtn: HiveAnimationButton = root.findViewById(R.id.hive_adult_confirm_goback_btn)
    val hiveAdultConfirmGobackDeactiveBtn: HiveAnimationButton = root.findViewById(R.id.hive_adult_confirm_goback_deactive_btn)
    val hiveAdultConfirmCloseBtn: HiveAnimationButton = root.findViewById(R.id.hive_adult_confirm_close_btn)

    companion object {
        // The layout is inflated with a null parent, so the caller must attach root itself. The
        // cast throws ClassCastException if the layout's root is not a FrameLayout.
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            HiveAuthv4AdultConfirmDialogBinding(inflater.inflate(R.layout.hive_authv4_adult_confirm_dialog, null, false) as FrameLayout)
    }
}
