package com.galvivo.authv4

import com.galvivo.protocol.authv4.PlayerDelete

/**
 * Makes a fresh PlayerDelete request through its no-argument constructor on each call.
 */
object AuthV4NetworkPlayerDeleteInlinedInvokeClosure : () -> PlayerDelete {
    override fun invoke(): PlayerDelete = PlayerDelete::class.java.getDeclaredConstructor().newInstance()
}
