package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.LoginCenter
import com.galvivo.protocol.logincenter.Logout

/** The logout answer: the stored account is cleared and the player is a guest again. */
internal class AuthImplLogoutClosure(
    private val fApiName: String,
    private val listener: Auth.AuthLogoutListener?,
) : (Logout) -> Unit {
    override fun invoke(logout: Logout) {
        val response = logout.response
        if (!response.result.isSuccess || !response.isSuccess) {
            AuthImpl.onLogoutFinish(ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, response.failureText()), fApiName, listener)
            return
        }
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.writeProperties()
        AuthImpl.currentAccount = null
        AuthImpl.loginType = Auth.LoginType.GUEST
        AuthImpl.onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
    }
}

/** What a failed login-center answer reports: the server's errno and error, or a network error. */
internal fun LoginCenter.LoginCenterResponse.failureText() =
    if (result.isSuccess) "(errno: $errno, error: $error)" else "(errno: null, error: Network error)"
