/*
 * Creates a fresh Disconnect request by reflection through its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.Disconnect

object AuthV4NetworkDisconnectInlinedInvokeClosure : () -> Disconnect {
    override operator fun invoke(): Disconnect = Disconnect::class.java.getDeclaredConstructor().newInstance()
}
