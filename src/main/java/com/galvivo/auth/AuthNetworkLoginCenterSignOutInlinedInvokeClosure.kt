package com.galvivo.auth

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.logincenter.SignOut

/**
 * Each invoke returns a fresh SignOut via reflection; SignOut needs a no-argument constructor or
 * this throws.
 */
object AuthNetworkLoginCenterSignOutInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignOut::class.java.getDeclaredConstructor().newInstance()
    }
}
