/*
 * Creates a new AuthIdpToken request by reflection through its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.AuthIdpToken

internal object AuthV4NetworkGetAuthIdpTokenInlinedInvokeClosure : () -> AuthIdpToken {
    override fun invoke(): AuthIdpToken = AuthIdpToken::class.java.getDeclaredConstructor().newInstance()
}
