package com.galvivo.auth

import com.galvivo.protocol.logincenter.GuestLogin

/**
 * Each invoke builds a new GuestLogin by reflection, so GuestLogin must keep a no-argument constructor.
 */
object AuthNetworkLoginCenterGuestLoginInlinedInvokeClosure : () -> GuestLogin {
    override fun invoke(): GuestLogin = GuestLogin::class.java.getDeclaredConstructor().newInstance()
}
