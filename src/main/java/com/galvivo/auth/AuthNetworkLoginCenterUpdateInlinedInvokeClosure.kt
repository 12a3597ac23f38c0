/*
 * Singleton function that creates a fresh Update by reflection and throws if no zero-parameter
 * constructor exists.
 */
package com.galvivo.auth

import com.galvivo.protocol.logincenter.Update

internal object AuthNetworkLoginCenterUpdateInlinedInvokeClosure : () -> Update {
    override fun invoke(): Update {
        return Update::class.java.getDeclaredConstructor().newInstance()
    }
}
