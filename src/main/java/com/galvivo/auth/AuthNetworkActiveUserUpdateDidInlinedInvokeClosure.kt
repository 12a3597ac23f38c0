package com.galvivo.auth

import com.galvivo.protocol.activeuser.UpdateDid

/**
 * Each invoke builds a new UpdateDid by reflection, so UpdateDid must keep a no-argument constructor.
 */
object AuthNetworkActiveUserUpdateDidInlinedInvokeClosure : () -> UpdateDid {
    override fun invoke(): UpdateDid = UpdateDid::class.java.getDeclaredConstructor().newInstance()
}
