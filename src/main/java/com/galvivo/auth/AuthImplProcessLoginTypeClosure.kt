package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.PreLogin

/**
 * The guest's preLogin answer: a device the server knows with an account signs in to it
 * (ACCOUNT), any other finishes initialization as a guest.
 */
internal class AuthImplProcessLoginTypeClosure(
    private val isEverLogin: Boolean,
    private val did: String?,
    private val isPGSLogin: Boolean,
    private val playerName: String?,
    private val playerId: String?,
) : (PreLogin) -> Unit {
    override fun invoke(preLogin: PreLogin) {
        if (!preLogin.response.result.isSuccess) {
            AuthImpl.onInitializeFail(ResultAPI(-5, ResultAPI.Code.AuthServerResponseNotSuccessful, "(errno: null, error: Network error)"))
            return
        }
        val loginType = if (preLogin.response.isSuccess && preLogin.response.uid.isNotBlank()) Auth.LoginType.ACCOUNT else Auth.LoginType.GUEST
        AuthImpl.onInitializeSuccess(Auth.AuthInitResult(isEverLogin, loginType, did, isPGSLogin, playerName, playerId))
    }
}
