package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AddSetInfo

/**
 * Factory for a fresh AddSetInfo request, built reflectively through its no-arg constructor.
 */
object AuthV4NetworkProvisionAddSetInfoInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke() : ProtocolRequest = AddSetInfo::class.java.getDeclaredConstructor().newInstance()
}
