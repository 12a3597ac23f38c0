package com.galvivo.authv4

import com.galvivo.protocol.authv4.CustomAuthSignInIdp

/**
 * Makes a fresh CustomAuthSignInIdp request through its no-argument constructor on each call.
 */
object AuthV4NetworkCustomAuthSignInIdpInlinedInvokeClosure : () -> CustomAuthSignInIdp {
    override fun invoke(): CustomAuthSignInIdp = CustomAuthSignInIdp::class.java.getDeclaredConstructor().newInstance()
}
