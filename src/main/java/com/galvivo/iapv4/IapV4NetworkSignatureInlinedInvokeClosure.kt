/*
 * Creates a new Signature by calling its no-argument constructor through reflection.
 */
package com.galvivo.iapv4

import com.galvivo.protocol.iapv4.Signature

object IapV4NetworkSignatureInlinedInvokeClosure : () -> Signature {
    override fun invoke(): Signature =
        Signature::class.java.getDeclaredConstructor().newInstance()
}
