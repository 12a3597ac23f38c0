/*
 * Shows a maintenance dialog for a blacklisted guest login and turns its dismissal into a login
 * result. A plain dismissal keeps the guest vid and session key from the login response as the
 * current account, then reports AuthUserInBlacklist through onLoginFinish. A dismissal with a
 * button action reports through onLoginFail and does not set an account. Both paths clear
 * isLoginInProgress and finish the host activity before reporting.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.ui.OnActivityLifecycle

class AuthImplInternalGuestLoginClosure1x1 internal constructor(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val login: GuestLogin,
    private val did: String,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener
) : OnActivityLifecycle() {

    /**
     * lateinit: set in onCreate and needed later by onConfigurationChanged and onDestroy.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = MaintenanceDialog(activity, maintenanceModel, object: MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                AuthImpl.loginType = Auth.LoginType.AUTO
                // Takes the guest vid and session key from the login response already received, so
                // the current account is set even though the reported code is -8.
                AuthImpl.currentAccount = Auth.Account(login.response.guestVid, null, did, login.response.guestSessionkey)
                AuthImpl.isLoginInProgress = false
                // exit activity
                activity.finish()
                AuthImpl.onLoginFinish(
                    ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg),
                    Auth.LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener
                )
            }

            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
                AuthImpl.isLoginInProgress = false
                // exit activity
                activity.finish()
                // Only DONE yields code 0. TIMEOVER, OPEN_URL, EXIT and any other action give -17
                // with an action-specific code; for example, EXIT becomes
                // AuthUserInBlacklistActionExit_DoExit.
                val resultAPI = when (buttonAction) {
                    MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(
                        -17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg
                    )
                    MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(
                        -17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg
                    )
                    MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(
                        -17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg
                    )
                    MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(
                        0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg
                    )
                    else -> ResultAPI(
                        -17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg
                    )
                }
                AuthImpl.onLoginFail(resultAPI, Auth.LoginType.GUEST, fApiName, listener)
            }
        })
        dialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Passes the new configuration to the dialog after the superclass has handled it.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onDestroy(activity: Activity) {
        // Skips the dismissal when isCalledFinish is set.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

}
