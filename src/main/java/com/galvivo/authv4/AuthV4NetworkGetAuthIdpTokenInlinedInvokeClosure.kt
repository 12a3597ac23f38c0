package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdpToken

object AuthV4NetworkGetAuthIdpTokenInlinedInvokeClosure : () -> ProtocolRequest {
    /**
     * Makes a fresh AuthIdpToken request through its no-argument constructor on each call.
     */
    override fun invoke(): ProtocolRequest = AuthIdpToken::class.java.getDeclaredConstructor().newInstance()
}
