/*
 * Returns a fresh GetBlockedCountry each call by reflectively calling its declared no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.provision.GetBlockedCountry

object AuthV4NetworkProvisionGetBlockedCountryInlinedInvokeClosure : () -> GetBlockedCountry {
    override fun invoke(): GetBlockedCountry = GetBlockedCountry::class.java.getDeclaredConstructor().newInstance()
}
