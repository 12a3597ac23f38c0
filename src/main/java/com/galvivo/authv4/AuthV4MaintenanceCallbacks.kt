/*
 * Three listeners that decide what follows each maintenance notice shown at setup. The update
 * callback shows the notice at its index in a HiveUiActivity and, when the notice is closed, posts
 * the runnable for the next index. The dismiss listener turns the final close into a resumed
 * continuation: true to go on, or false after reporting setup failure. The agreement listener
 * wraps the dismiss listener and, when setup may go on, hands the same continuation to
 * AuthV4Impl.processAgreement. Each resume checks isActive first, so a second close cannot resume
 * the continuation twice.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * The app-update step of one maintenance notice: when no update starts, the notice is shown; when
 * it is closed, the next notice follows, and after the last one the listener hears how it ended.
 */
internal class AuthV4MaintenanceUpdateCallback(
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener,
) : (Boolean) -> Unit {
    /**
     * When tryUpdate is true, the update has taken over. No notice is shown and the listener is
     * not called from this callback.
     */
    override fun invoke(tryUpdate: Boolean) {
        if (tryUpdate) {
            LoggerImpl.i(AuthV4.TAG, "[Maintenance $index] app update started")
            return
        }
        // The index must be inside maintenanceInfoList, or this throws IndexOutOfBoundsException.
        val info = maintenanceInfoList[index]
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            lateinit var dialog: MaintenanceDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                dialog = MaintenanceDialog(activity, AuthV4Impl.getMaintenanceModel(info, "", MaintenanceDialog.MaintenanceDialogType.MAINTENANCE),
                    object : MaintenanceDialog.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface) {
                            // The notice's activity is finished before the next one is chained, so
                            // each notice gets its own activity.
                            activity.finish()
                            next { listener.onDismiss(dialog) }
                        }

                        override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
                            activity.finish()
                            // Only DONE moves on to later notices; OPEN_URL, EXIT and TIMEOVER go
                            // straight to the listener. With three notices, EXIT on the first
                            // means notices two and three are never shown.
                            if (buttonAction == MaintenanceDialog.MaintenanceActionType.DONE) next { listener.onDismissWithButtonAction(dialog, buttonAction) }
                            else listener.onDismissWithButtonAction(dialog, buttonAction)
                        }
                    })
                dialog.show()
            }

            override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) = dialog.onConfigurationChanged(activity, newConfig)
        })
    }

    /** The next notice, or the end. */
    private fun next(end: () -> Unit) {
        // With two notices and index 1, 2 < 2 is false, so end() runs and the listener hears about
        // the last notice only.
        if (index + 1 < maintenanceInfoList.size) {
            // The next notice is posted rather than run directly, so it starts after the current
            // dismiss callback has returned.
            AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(index + 1, maintenanceInfoList, listener))
        } else {
            end()
        }
    }
}

/**
 * How the maintenance notices at setup ended: closed with DONE (or without a button) lets setup
 * go on; any other action ends it.
 */
internal class AuthV4MaintenanceDismissListener(
    private val cont: CancellableContinuation<Boolean>,
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // Once the continuation has resumed, it must not resume again; resuming it twice would
        // throw, so later closes are ignored.
        if (cont.isActive) cont.resume(true)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        if (buttonAction == MaintenanceDialog.MaintenanceActionType.DONE) {
            if (cont.isActive) cont.resume(true)
            return
        }
        // Every action other than DONE ends setup; each one maps to its own exit code, and
        // UNDEFINED or anything else falls back to the default code.
        val code = when (buttonAction) {
            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit
            MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit
            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit
            else -> ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit
        }
        // The failure is reported before the continuation resumes with false, so setup learns the
        // reason before it stops.
        AuthV4Impl.onSetupFail(ResultAPI(-17, code, "maintenance: $buttonAction"))
        if (cont.isActive) cont.resume(false)
    }
}

/** The same for the notices that came with the terms: when setup may go on, the terms follow. */
internal class AuthV4MaintenanceAgreementListener(
    private val response: GetAgreement.GetAgreementResponse,
    private val cont: CancellableContinuation<Boolean>,
) : MaintenanceDialog.OnDismissListener {
    /**
     * Reuses the failing path, so a non-DONE action ends setup with the same exit codes.
     */
    private val ending = AuthV4MaintenanceDismissListener(cont)

    /**
     * A close without a button counts as going on; processAgreement then owns the continuation.
     */
    override fun onDismiss(dialog: DialogInterface) = AuthV4Impl.processAgreement(response, cont)

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        if (buttonAction == MaintenanceDialog.MaintenanceActionType.DONE) AuthV4Impl.processAgreement(response, cont)
        else ending.onDismissWithButtonAction(dialog, buttonAction)
    }
}
