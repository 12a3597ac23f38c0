package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.GetAgreement

/**
 * Factory for a fresh GetAgreement request, built reflectively through its no-arg constructor.
 */
object AuthV4NetworkProvisionGetAgreementInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke() : ProtocolRequest = GetAgreement::class.java.getDeclaredConstructor().newInstance()
}
