/*
 * Creates a new Purchase by calling its no-argument constructor through reflection.
 */
package com.galvivo.iapv4

import com.galvivo.protocol.iapv4.Purchase

object IapV4NetworkPurchaseInlinedInvokeClosure : () -> Purchase {
    override fun invoke(): Purchase =
        Purchase::class.java.getDeclaredConstructor().newInstance()
}
