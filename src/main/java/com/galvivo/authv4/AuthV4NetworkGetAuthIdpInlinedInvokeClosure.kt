package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.AuthIdp

object AuthV4NetworkGetAuthIdpInlinedInvokeClosure : () -> ProtocolRequest {
    /**
     * Makes a fresh AuthIdp request through its no-argument constructor on each call.
     */
    override fun invoke(): ProtocolRequest = AuthIdp::class.java.getDeclaredConstructor().newInstance()
}
