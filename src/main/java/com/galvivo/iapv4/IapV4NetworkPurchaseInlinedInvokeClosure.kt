package com.galvivo.iapv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.iapv4.Purchase

/**
 * Each call builds a new Purchase request through reflection on its no-argument constructor.
 */
object IapV4NetworkPurchaseInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest =
        Purchase::class.java.getDeclaredConstructor().newInstance()
}
