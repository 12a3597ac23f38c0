package com.galvivo.authv4

import com.galvivo.protocol.authv4.SignIn

/**
 * Makes a fresh SignIn request through its no-argument constructor on each call.
 */
object AuthV4NetworkSignInInlinedInvokeClosure : () -> SignIn {
    override fun invoke(): SignIn = SignIn::class.java.getDeclaredConstructor().newInstance()
}
