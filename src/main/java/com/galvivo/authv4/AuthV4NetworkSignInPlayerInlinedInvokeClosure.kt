package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.SignInPlayer

/**
 * Supplies a fresh SignInPlayer instance to each Protocol that asks for one.
 */
object AuthV4NetworkSignInPlayerInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        return SignInPlayer::class.java.getDeclaredConstructor().newInstance()
    }
}
