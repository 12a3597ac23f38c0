package com.galvivo.auth

import com.galvivo.protocol.logincenter.Logout

/**
 * Each invoke builds a new Logout by reflection, so Logout must keep a no-argument constructor.
 */
internal object AuthNetworkLoginCenterLogoutInlinedInvokeClosure : () -> Logout {
    override fun invoke(): Logout = Logout::class.java.getDeclaredConstructor().newInstance()
}
