package com.galvivo.auth

import com.galvivo.protocol.logincenter.Login

/**
 * Each invoke builds a new Login by reflection, so Login must keep a no-argument constructor.
 */
object AuthNetworkLoginCenterLoginInlinedInvokeClosure : () -> Login {
    override fun invoke(): Login = Login::class.java.getDeclaredConstructor().newInstance()
}
