package com.galvivo.authv4

import com.galvivo.protocol.authv4.SelectIdp

/**
 * Makes a fresh SelectIdp request through its no-argument constructor on each call.
 */
object AuthV4NetworkSelectIdpInlinedInvokeClosure : () -> SelectIdp {
    override fun invoke(): SelectIdp = SelectIdp::class.java.getDeclaredConstructor().newInstance()
}
