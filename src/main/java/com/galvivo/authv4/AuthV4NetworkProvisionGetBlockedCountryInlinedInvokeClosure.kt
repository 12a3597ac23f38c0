package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.GetBlockedCountry

/**
 * Factory for a fresh GetBlockedCountry request, built reflectively through its no-arg
 * constructor.
 */
object AuthV4NetworkProvisionGetBlockedCountryInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke() : ProtocolRequest = GetBlockedCountry::class.java.getDeclaredConstructor().newInstance()
}
