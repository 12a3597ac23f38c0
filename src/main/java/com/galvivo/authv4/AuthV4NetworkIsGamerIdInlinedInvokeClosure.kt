package com.galvivo.authv4

import com.galvivo.protocol.authv4.IsGamerId

/**
 * Makes a fresh IsGamerId request through its no-argument constructor on each call.
 */
object AuthV4NetworkIsGamerIdInlinedInvokeClosure : () -> IsGamerId {
    override fun invoke(): IsGamerId = IsGamerId::class.java.getDeclaredConstructor().newInstance()
}
