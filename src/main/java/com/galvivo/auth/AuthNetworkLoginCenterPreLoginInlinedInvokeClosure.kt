package com.galvivo.auth

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.logincenter.PreLogin

/**
 * Each invoke builds a new PreLogin by reflection, so PreLogin must keep a no-argument
 * constructor.
 */
object AuthNetworkLoginCenterPreLoginInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return PreLogin::class.java.getDeclaredConstructor().newInstance()
    }
}
