package com.galvivo.authv4

import com.galvivo.protocol.authv4.Blacklist

/**
 * Makes a fresh Blacklist request through its no-argument constructor on each call.
 */
internal object AuthV4NetworkBlacklistInlinedInvokeClosure : () -> Blacklist {
    override fun invoke(): Blacklist = Blacklist::class.java.getDeclaredConstructor().newInstance()
}
