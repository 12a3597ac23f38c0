/*
 * Converts a disconnect response into a result and passes it to the callback together with the raw
 * response.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.authv4.Disconnect

/**
 * Passes the disconnect result to the callback.
 */
internal class AuthV4NetworkDisconnectClosure(private val callback: (ResultAPI, Disconnect) -> Unit) : (Disconnect) -> Unit {
    override fun invoke(it: Disconnect) {
        callback(
            it.response.let(AuthV4Network::toResultAPI), 
            it
        )
    }
}
