package com.galvivo.authv4

import com.galvivo.protocol.authv4.Idp

/**
 * Makes a fresh Idp request through its no-argument constructor on each call.
 */
object AuthV4NetworkIdpInlinedInvokeClosure : () -> Idp {
    override fun invoke(): Idp = Idp::class.java.getDeclaredConstructor().newInstance()
}
