/*
 * Reads the signature field from a successful signature response and posts it to the callback on
 * the given handler. The callback gets null when the response failed or reading threw. A missing
 * key gives an empty string, because optString is used.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.iapv4.Signature

internal class IapV4NetworkSignatureClosure2(
    private val handler: Handler,
    private val callback: (String?) -> Unit
) : (Signature) -> Unit {
    override fun invoke(packet: Signature) {
        var purchaseSignature: String? = null
        if (packet.response.isSuccess) {
            try {
                purchaseSignature = packet.response.contentJSONObject.optString("signature")
            } catch (t: Exception) {
                val msg = "create ResponseSignature Exception: $t, \noriginal: ${packet.response}"
                LoggerImpl.wL(msg)

                LoggerImpl.wR("create ResponseSignature Exception: $t")
            }
        }

        handler.post {
            callback(purchaseSignature)
        }
    }
}
