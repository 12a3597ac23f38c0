/*
 * Handles the server's answer once an account is chosen on the SELECT screen. A failure ends the
 * login with -8 and type SELECT. On success the stored guest vid, type and session are wiped, and
 * the account vid, session and authorized flag are stored and persisted. The current account is
 * then set and the login finishes as ACCOUNT.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.Update
import com.galvivo.social.SocialKeys

/** The answer to choosing an account on the SELECT screen: the chosen account is stored and signed in. */
internal class AuthImplRequestUpdateClosure(
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener,
) : (Update) -> Unit {
    override fun invoke(update: Update) {
        val response = update.response
        // Cleared before the outcome check, so both paths end the in-progress state.
        AuthImpl.isLoginInProgress = false
        if (!response.result.isSuccess || !response.isSuccess) {
            AuthImpl.onLoginFinish(ResultAPI(-8, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, response.failureText()), Auth.LoginType.SELECT, null, null, fApiName, listener)
            return
        }
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, response.accountVid)
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, response.accountSessionkey)
        Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
        Property.INSTANCE.writeProperties()
        // The stored login type becomes AUTO, while the result reported to the listener says
        // ACCOUNT.
        AuthImpl.loginType = Auth.LoginType.AUTO
        // The uid comes from the stored social key, not from this response.
        AuthImpl.currentAccount = Auth.Account(response.accountVid, Property.INSTANCE.getValue(SocialKeys.UID), did, response.accountSessionkey)
        AuthImpl.onLoginFinish(ResultAPI(), Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener)
    }
}
