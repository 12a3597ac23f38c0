/*
 * Stateless singleton function that builds a new SignOut through its no-argument constructor on
 * each call.
 */
package com.galvivo.auth

import com.galvivo.protocol.logincenter.SignOut

internal object AuthNetworkLoginCenterSignOutInlinedInvokeClosure : () -> SignOut {
    override fun invoke(): SignOut {
        return SignOut::class.java.getDeclaredConstructor().newInstance()
    }
}
