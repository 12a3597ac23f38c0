package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import com.galvivo.core.startActivityCatching

/**
 * The notice shown when the game is under maintenance or the player is blocked: title, message,
 * the main button with its action, optional extra buttons and a customer-support link. A notice
 * with remaining time counts down; when it runs out on a TIMEOVER notice, the dialog closes with
 * that action.
 */
class MaintenanceDialog(
    private val activity: Activity,
    private val model: MaintenanceModel,
    private val listener: OnDismissListener
) {
    enum class MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        companion object {
            /** The action for a server code; null for an unknown one. */
            @JvmStatic
            fun findValue(value: Int): MaintenanceActionType? = values().firstOrNull { it.value == value && it != UNDEFINED }
        }
    }

    enum class MaintenanceDialogType { MAINTENANCE, BLACKLIST }

    data class MaintenanceExtraButton(val action: MaintenanceActionType, val url: String, val button: String)

    data class MaintenanceModel(
        val title: String,
        val message: String,
        val htmlMessage: String?,
        val button: String,
        val action: MaintenanceActionType,
        val url: String,
        val remainingTime: Int,
        val customerButton: String?,
        val customerLink: String?,
        val startDate: String?,
        val endDate: String?,
        val exButtons: List<MaintenanceExtraButton>?,
        val dialogType: MaintenanceDialogType?
    )

    interface OnDismissListener {
        /** Closed without a button (e.g. by the system). */
        fun onDismiss(dialog: DialogInterface)

        /** Closed by a button, or by the countdown running out. */
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var remaining = model.remainingTime
    private var actionTaken = false
    private var dialog: AlertDialog? = null

    val isShowing: Boolean
        get() = dialog?.isShowing == true

    fun show() {
        val extra = model.exButtons?.firstOrNull()
        val builder = AlertDialog.Builder(activity)
            .setTitle(model.title)
            .setMessage(messageText())
            .setCancelable(false)
            .setPositiveButton(model.button) { d, _ -> act(d, model.action, model.url) }
        if (extra != null) builder.setNegativeButton(extra.button) { d, _ -> act(d, extra.action, extra.url) }
        if (!model.customerButton.isNullOrBlank() && !model.customerLink.isNullOrBlank()) {
            builder.setNeutralButton(model.customerButton) { _, _ -> open(model.customerLink) }
        }
        dialog = builder.create().apply {
            setOnDismissListener { if (!actionTaken) listener.onDismiss(it) }
            show()
        }
        if (remaining > 0) handler.postDelayed(::tick, 1000)
    }

    fun dismiss() {
        handler.removeCallbacksAndMessages(null)
        dialog?.dismiss()
    }

    /** The dialog keeps its content across a rotation; only the text is laid out again. */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        dialog?.setMessage(messageText())
    }

    private fun messageText(): CharSequence {
        val text: CharSequence = if (!model.htmlMessage.isNullOrBlank()) Html.fromHtml(model.htmlMessage, Html.FROM_HTML_MODE_LEGACY) else model.message
        if (remaining <= 0) return text
        return "$text\n\n%02d:%02d:%02d".format(remaining / 3600, remaining / 60 % 60, remaining % 60)
    }

    private fun tick() {
        remaining--
        val d = dialog ?: return
        if (remaining <= 0 && model.action == MaintenanceActionType.TIMEOVER) {
            act(d, MaintenanceActionType.TIMEOVER, "")
            d.dismiss()
            return
        }
        d.setMessage(messageText())
        if (remaining > 0) handler.postDelayed(::tick, 1000)
    }

    private fun act(d: DialogInterface, action: MaintenanceActionType, url: String) {
        actionTaken = true
        handler.removeCallbacksAndMessages(null)
        if (action == MaintenanceActionType.OPEN_URL) open(url)
        listener.onDismissWithButtonAction(d, action)
    }

    private fun open(url: String?) {
        if (url.isNullOrBlank()) return
        activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
