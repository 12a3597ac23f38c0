/*
 * Wraps Play's AppUpdateManager. launchAppUpdateFlow maps the SDK's update type to Play's and
 * queries update info, then tells the listener one of three things: no update applies, an earlier
 * developer-started update is downloaded or running, or the progress of a newly started flow. For
 * a new flow, a state listener is registered before the flow starts and removes itself once the
 * update is downloaded, canceled or failed. completeUpdate installs a downloaded update.
 */
package com.galvivo.module.googleinappupdate

import android.content.Context
import androidx.annotation.Keep
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.galvivo.HiveActivity
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate

/**
 * Hive Google In-App Update Module: Google Play's update of the game, flexible (downloads while the
 * game runs) or immediate (Play's full-screen update).
 */
@Keep
class HiveModuleGoogleInAppUpdate(val context: Context) : GoogleInAppUpdate {

    /**
     * Created on first use from the context given at construction, which the initializer passes as
     * the application context.
     */
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(context) }

    override fun launchAppUpdateFlow(appUpdateType: Int, listener: GoogleInAppUpdate.UpdateFlowListener) {
        // Any value other than Flexible, including unknown ones, maps to IMMEDIATE.
        val type = if (appUpdateType == AppUpdate.AppUpdateType.Flexible) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE
        appUpdateManager.appUpdateInfo.addOnCompleteListener { task ->
            val info = if (task.isSuccessful) task.result else null
            LoggerImpl.d("[GoogleInAppUpdate] availability: ${info?.updateAvailability()}, ${task.exception ?: ""}")
            // The branches are checked in order, so a downloaded or in-progress update is reported
            // as developer-triggered before availability or type is examined.
            when {
                info == null -> listener.onNotAvailable()
                // An update the game started earlier: downloaded or still running.
                info.installStatus() == InstallStatus.DOWNLOADED ||
                    info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> listener.onDeveloperTriggered()
                // For example, an available update that Play allows only as IMMEDIATE, when
                // FLEXIBLE was asked for, is reported as not available.
                info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || !info.isUpdateTypeAllowed(type) -> listener.onNotAvailable()
                else -> {
                    val stateListener = object : InstallStateUpdatedListener {
                        override fun onStateUpdate(state: com.google.android.play.core.install.InstallState) {
                            // DOWNLOADING can arrive many times; statuses not listed, such as
                            // pending or installing, produce no listener call.
                            when (state.installStatus()) {
                                InstallStatus.DOWNLOADING -> listener.onDownloading()
                                InstallStatus.DOWNLOADED -> listener.onDownloaded().also { appUpdateManager.unregisterListener(this) }
                                InstallStatus.CANCELED, InstallStatus.FAILED -> listener.onCanceled().also { appUpdateManager.unregisterListener(this) }
                            }
                        }
                    }
                    // Registered before the flow starts so that state updates from its start are
                    // delivered.
                    appUpdateManager.registerListener(stateListener)
                    val started = appUpdateManager.startUpdateFlowForResult(info, HiveActivity.recentActivity, AppUpdateOptions.newBuilder(type).build(), REQUEST_UPDATE)
                    // false means Play started no flow; the state listener is removed and the
                    // caller is told it was canceled.
                    if (!started) {
                        appUpdateManager.unregisterListener(stateListener)
                        listener.onCanceled()
                    }
                }
            }
        }
    }

    override fun completeUpdate() {
        appUpdateManager.completeUpdate()
    }

    override fun getVersionInfo(): Map<String, String> = emptyMap()

    private companion object {
        // The request code for startUpdateFlowForResult; its result returns through the activity's
        // onActivityResult.
        const val REQUEST_UPDATE = 9005
    }
}
