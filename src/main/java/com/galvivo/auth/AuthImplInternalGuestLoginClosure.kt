/*
 * Handles the guest login answer in three branches. A successful request with errno 2000 opens a
 * blacklist dialog over the most recent activity. A failed request or server result ends the login
 * with -8. Otherwise the guest vid, its type and session key are written and persisted, and only
 * then is the guest account built and the login finished. isLoginInProgress is cleared only on the
 * two later branches, not on the blacklist one.
 */
package com.galvivo.auth

import android.content.Intent
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.ui.HiveUiActivity

/** The guest login answer: the guest vid and session key are stored and become the current account. */
internal class AuthImplInternalGuestLoginClosure(
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener,
) : (GuestLogin) -> Unit {
    override fun invoke(guestLogin: GuestLogin) {
        val response = guestLogin.response
        // Only result.isSuccess is required here, not response.isSuccess, so errno 2000 is caught
        // ahead of the failure branch and never reaches the storing code.
        if (response.result.isSuccess && response.errno == 2000) {
            // user in blacklist: the dialog closure ends the login.
            val logMsg = "[Login] [internalGuestLogin] black list user : " + response.block_message
            LoggerImpl.w(Auth.TAG, logMsg)
            // block_action 1 gives the dialog's button the EXIT action, and any other value gives
            // DONE.
            val buttonAction = if (response.block_action == 1) MaintenanceDialog.MaintenanceActionType.EXIT else MaintenanceDialog.MaintenanceActionType.DONE
            val model = MaintenanceDialog.MaintenanceModel(
                response.block_title, response.block_message, response.block_html_message, response.block_button, buttonAction,
                "", -1, response.block_customerButton, response.block_customerLink, null, null, null,
                MaintenanceDialog.MaintenanceDialogType.BLACKLIST
            )
            // A missing device id is passed to the dialog closure as an empty string.
            val did = Property.INSTANCE.getValue(AuthKeys.DID) ?: ""
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                Intent().putExtra("hive_ui_clear_background", true),
                AuthImplInternalGuestLoginClosure1x1(model, guestLogin, did, logMsg, fApiName, listener)
            )
            return
        }
        // Cleared before the outcome check, so the failure path below also leaves no login marked
        // as in progress.
        AuthImpl.isLoginInProgress = false
        if (!response.result.isSuccess || !response.isSuccess) {
            AuthImpl.onLoginFinish(ResultAPI(-8, ResultAPI.Code.AuthNetworkErrorGuestLogin, response.failureText()), Auth.LoginType.GUEST, null, null, fApiName, listener)
            return
        }
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // The three values are set and then written together by writeProperties before
        // currentAccount changes.
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, response.guestVid)
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "v1")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, response.guestSessionkey)
        Property.INSTANCE.writeProperties()
        AuthImpl.loginType = Auth.LoginType.GUEST
        // The guest account has no uid (null), and did may be null if none is stored.
        AuthImpl.currentAccount = Auth.Account(response.guestVid, null, did, response.guestSessionkey)
        AuthImpl.onLoginFinish(ResultAPI(), Auth.LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener)
    }
}
