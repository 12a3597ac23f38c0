/*
 * Creates a new SignInPlayer through reflection on its no-argument constructor on every
 * invocation.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.SignInPlayer

object AuthV4NetworkSignInPlayerInlinedInvokeClosure : () -> SignInPlayer {
    override fun invoke(): SignInPlayer {
        return SignInPlayer::class.java.getDeclaredConstructor().newInstance()
    }
}
