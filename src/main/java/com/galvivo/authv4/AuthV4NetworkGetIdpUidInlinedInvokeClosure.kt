package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.GetIdpUid

object AuthV4NetworkGetIdpUidInlinedInvokeClosure : () -> ProtocolRequest {
    /**
     * Makes a fresh GetIdpUid request through its no-argument constructor on each call.
     */
    override fun invoke(): ProtocolRequest = GetIdpUid::class.java.getDeclaredConstructor().newInstance()
}
