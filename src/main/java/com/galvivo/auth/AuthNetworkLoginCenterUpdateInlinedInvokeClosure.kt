package com.galvivo.auth

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.logincenter.Update

/**
 * Reflection creates a new Update per call; removing Update's no-argument constructor makes invoke
 * throw.
 */
object AuthNetworkLoginCenterUpdateInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return Update::class.java.getDeclaredConstructor().newInstance()
    }
}
