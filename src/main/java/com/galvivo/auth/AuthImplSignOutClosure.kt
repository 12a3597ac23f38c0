/*
 * Handles the reply to a sign-out request as a function object over SignOut and reports the
 * outcome to the given listener through AuthImpl.onLogoutFinish. A transport failure yields code
 * -5, and a server-side rejection yields -8 with the server's errno and error. On success it
 * blanks the stored guest and account identifiers and session keys. It then either launches
 * HiveUiActivity with AuthImplSignOutClosure1x1x1, passing on the same apiName and listener, or
 * clears the current account and reports success directly.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.SignOut
import com.galvivo.ui.HiveUiActivity

internal class AuthImplSignOutClosure(private val apiName: String,
                                      private val listener: Auth.AuthLogoutListener) : (SignOut) -> Unit {
    override fun invoke(it: SignOut) {
        if (it.response.result.isSuccess) {
            if (it.response.isSuccess) {

                // This must be read before the keys are blanked below, since it is used after the
                // wipe. A null or blank account session key counts as a guest sign-out.
                var isGuest: Boolean = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY).isNullOrBlank()

                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                // Writes all six blanked values to storage in a single call.
                Property.INSTANCE.writeProperties()

                val account = AuthImpl.currentAccount
                val isLoggedIn = account != null && !account.uid.isNullOrBlank()

                val shouldShowLogoutView = isLoggedIn && !isGuest

                // Only an account with a non-blank uid and a stored account session key takes this
                // path. It returns without clearing currentAccount or calling onLogoutFinish here.
                if (shouldShowLogoutView) {
                    HiveUiActivity.launch(
                            HiveActivity.recentActivity,
                            AuthImplSignOutClosure1x1x1(apiName, listener))
                    return
                }

                AuthImpl.currentAccount = null
                // For example, a blank account session key sets GUEST, and any stored key sets
                // ACCOUNT.
                AuthImpl.loginType = if (isGuest) Auth.LoginType.GUEST else Auth.LoginType.ACCOUNT
                AuthImpl.onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[signOut] success"), apiName, listener)
            } else {
                val errorMessage = "(errno: ${it.response.errno}, error: ${it.response.error})"
                AuthImpl.onLogoutFinish(
                        ResultAPI(-8, ResultAPI.Code.AuthNetworkErrorLoginCenterSignOut, errorMessage),
                        apiName, listener)
            }
        } else {
            AuthImpl.onLogoutFinish(
                    ResultAPI(
                            -5,
                            ResultAPI.Code.AuthNetworkErrorLoginCenterSignOut,
                            "(errno: null, error: Network error)"),
                    apiName, listener)
        }
    }
}
