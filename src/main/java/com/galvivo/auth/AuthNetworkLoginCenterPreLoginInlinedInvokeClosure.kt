/*
 * Stateless singleton function that returns a new PreLogin, built by reflection, on each call.
 */
package com.galvivo.auth

import com.galvivo.protocol.logincenter.PreLogin

internal object AuthNetworkLoginCenterPreLoginInlinedInvokeClosure : () -> PreLogin {
    override fun invoke(): PreLogin {
        return PreLogin::class.java.getDeclaredConstructor().newInstance()
    }
}
