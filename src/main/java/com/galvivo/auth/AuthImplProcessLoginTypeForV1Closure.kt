/*
 * Turns the V1 guest's preLogin answer into a listener call. A failed request or server result
 * reports -8 with the server's errno and error and null data. Otherwise the listener gets code 0
 * and a JSON object with vid, uid, platform, the chosen login type and both sessions.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.PreLogin
import org.json.JSONObject

/** The V1 guest's preLogin answer, handed on with the same fields that the non-guest branch builds. */
internal class AuthImplProcessLoginTypeForV1Closure(
    private val listener: AuthImpl.PreLoginListener,
    private val isEverLogin: Boolean,
    private val guestSession: String?,
    private val accountSession: String?,
) : (PreLogin) -> Unit {
    override fun invoke(preLogin: PreLogin) {
        val response = preLogin.response
        if (!response.result.isSuccess || !response.isSuccess) {
            listener.onPreLoginFinish(ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, "(errno: ${response.errno}, error: ${response.error})"), null)
            return
        }
        // ACCOUNT needs both an earlier login and a non-blank uid, so isEverLogin false with a uid
        // set still gives GUEST.
        val loginType = if (isEverLogin && response.uid.isNotBlank()) Auth.LoginType.ACCOUNT else Auth.LoginType.GUEST
        val jsonData = JSONObject()
            .put("vid", response.vid)
            .put("uid", response.uid)
            .put("platform", response.platform)
            .put("loginType", loginType.value)
            .put("guestSession", guestSession)
            .put("authSession", accountSession)
        listener.onPreLoginFinish(ResultAPI(0, ResultAPI.Code.Success, ""), jsonData)
    }
}
