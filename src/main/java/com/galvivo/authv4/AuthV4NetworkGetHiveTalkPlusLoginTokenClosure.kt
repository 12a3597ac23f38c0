/*
 * Passes the result derived from a TalkPlusGetToken response, together with the token it carries,
 * to the callback unchanged.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.authv4.TalkPlusGetToken

internal class AuthV4NetworkGetHiveTalkPlusLoginTokenClosure(private val callback: (ResultAPI, String) -> Unit) : (TalkPlusGetToken) -> Unit {
    override operator fun invoke(it: TalkPlusGetToken) {
        callback(
            AuthV4Network.toResultAPI(it.response), 
            it.response.talkPlusToken, 
        )
    }
}
