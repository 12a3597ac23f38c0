/*
 * Supplies a fresh GetPlayer on every call by reflectively invoking its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.profileapi.GetPlayer

object AuthV4NetworkProfileApiGetPlayerInlinedInvokeClosure : () -> GetPlayer {
    override fun invoke(): GetPlayer = GetPlayer::class.java.getDeclaredConstructor().newInstance()
}
