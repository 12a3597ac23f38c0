/*
 * Shows a maintenance dialog for a blacklisted account when the hosting activity is created. It
 * turns the way the user dismisses the dialog into a login result. A plain dismiss stores an AUTO
 * login with a freshly built account and reports error -8 through onLoginFinish. A dismiss from a
 * dialog button reports through onLoginFail with a code chosen by that button. Every path clears
 * the in-progress flag and finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.Login
import com.galvivo.ui.OnActivityLifecycle

internal class AuthImplInternalAccountLoginOnCreateOnShowHiveDialogWithDataClosure1x1x2x3(
        private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
        private val login: Login,
        private val uid: String,
        private val did: String?,
        private val logMsg: String,
        private val fApiName: String,
        private val listener: Auth.AuthLoginListener
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate; if onConfigurationChanged or onDestroy ran first, the language
     * would throw UninitializedPropertyAccessException.
     */
    lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        dialog = MaintenanceDialog(activity, maintenanceModel, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) {
                AuthImpl.loginType = Auth.LoginType.AUTO
                // Built from the response's accountVid and session key plus the caller's uid and
                // did; did may be null.
                AuthImpl.currentAccount = Auth.Account(login.response.accountVid, uid, did, login.response.accountSessionkey)
                AuthImpl.isLoginInProgress = false
                activity.finish()

                val errResult = ResultAPI(-8, ResultAPI.Code.AuthUserInBlacklist, logMsg)
                // The account just stored in AuthImpl.currentAccount is handed to the listener
                // along with the -8 result.
                AuthImpl.onLoginFinish(errResult, Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)
            }

            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
                // Button dismissals leave loginType and currentAccount unchanged; only the
                // progress flag is reset.
                AuthImpl.isLoginInProgress = false
                activity.finish()
                // All actions report -17 except DONE, which reports 0. An action not listed falls
                // to the default code.
                when (buttonAction) {
                    MaintenanceDialog.MaintenanceActionType.TIMEOVER ->
                        AuthImpl.onLoginFail(ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg), Auth.LoginType.ACCOUNT, fApiName, listener)

                    MaintenanceDialog.MaintenanceActionType.OPEN_URL ->
                        AuthImpl.onLoginFail(ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg), Auth.LoginType.ACCOUNT, fApiName, listener)

                    MaintenanceDialog.MaintenanceActionType.EXIT ->
                        AuthImpl.onLoginFail(ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg), Auth.LoginType.ACCOUNT, fApiName, listener)

                    MaintenanceDialog.MaintenanceActionType.DONE ->
                        AuthImpl.onLoginFail(ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg), Auth.LoginType.ACCOUNT, fApiName, listener)

                    else -> AuthImpl.onLoginFail(ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg), Auth.LoginType.ACCOUNT, fApiName, listener)
                }
            }
        })
        dialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Forwards the new configuration so the dialog can adjust to it.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onDestroy(activity: Activity) {
        // When isCalledFinish is false, the dialog is dismissed before the base onDestroy runs, so
        // it does not outlive the activity.
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
