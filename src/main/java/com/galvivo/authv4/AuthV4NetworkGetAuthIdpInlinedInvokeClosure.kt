/*
 * Creates a new AuthIdp request by reflection through its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.AuthIdp

internal object AuthV4NetworkGetAuthIdpInlinedInvokeClosure : () -> AuthIdp {
    override fun invoke(): AuthIdp = AuthIdp::class.java.getDeclaredConstructor().newInstance()
}
