/*
 * Turns an idp token response into a result plus the idp user id and token, with null fields
 * passed on as empty strings.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.AuthIdpToken

internal class AuthV4NetworkGetAuthIdpTokenClosure(private val callback: (ResultAPI, String, String) -> Unit) : (AuthIdpToken) -> Unit {
    override operator fun invoke(it: AuthIdpToken) {
        //
        val resultAPI = it.response.let(AuthV4Network::toResultAPI)
        val idpUserId = it.response.idpUserId ?: ""
        val idpToken = it.response.idpToken ?: ""
        // The idp user id goes only to the dL log, and the token is written to neither log.
        LoggerImpl.dL("[AuthV4Network] getAuthIdpToken : ${resultAPI}\n    ${idpUserId}")
        LoggerImpl.dR("[AuthV4Network] getAuthIdpToken : ${resultAPI}")
        // callback.
        callback(resultAPI, idpUserId, idpToken)
    }
}
