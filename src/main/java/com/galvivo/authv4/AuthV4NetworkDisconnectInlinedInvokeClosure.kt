package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.Disconnect

/**
 * Makes a fresh Disconnect request through its no-argument constructor on each call.
 */
object AuthV4NetworkDisconnectInlinedInvokeClosure : () -> ProtocolRequest {
    override operator fun invoke(): ProtocolRequest = Disconnect::class.java.getDeclaredConstructor().newInstance()
}
