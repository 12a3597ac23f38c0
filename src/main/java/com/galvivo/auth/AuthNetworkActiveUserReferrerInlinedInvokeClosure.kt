package com.galvivo.auth

import com.galvivo.protocol.activeuser.Referrer

/**
 * Each invoke builds a new Referrer by reflection, so Referrer must keep a no-argument constructor.
 */
object AuthNetworkActiveUserReferrerInlinedInvokeClosure : () -> Referrer {
    override fun invoke(): Referrer = Referrer::class.java.getDeclaredConstructor().newInstance()
}
