package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.Logout

/** The logout answer: the stored account is cleared and the player is a guest again. */
internal class AuthImplLogoutClosure(
    private val fApiName: String,
    private val listener: Auth.AuthLogoutListener?,
) : (Logout) -> Unit {
    override fun invoke(logout: Logout) {
        val response = logout.response
        if (!response.result.isSuccess || !response.isSuccess) {
            val errno = if (response.result.isSuccess) "${response.errno}" else "null"
            val error = if (response.result.isSuccess) response.error else "Network error"
            AuthImpl.onLogoutFinish(ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, "(errno: $errno, error: $error)"), fApiName, listener)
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
