/*
 * Wraps the server's purchase record as a HIVE_LEBI receipt. The record is stored as a string
 * under purchase_data in hiveiapReceipt and as purchaseData in toJSON, and its orderId is the
 * unique id.
 */
package com.galvivo.iapv4.market.lebi

import com.galvivo.IAPV4
import org.json.JSONObject

/** A purchase paid from the Lebi wallet: the server's record of it (orderId, productId, price). */
class LebiReceipt(product: IAPV4.IAPV4Product, val purchase: JSONObject, iapPayload: String?, override val isRestore: Boolean)
    : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.HIVE_LEBI, product, 1) {

    override var iapPayload: String? = iapPayload
        protected set
    override val hiveiapReceipt: String = JSONObject().put("purchase_data", purchase.toString()).toString()
    override val uniqueId: String = purchase.optString("orderId")
    override val purchaseLog: JSONObject = JSONObject()
    override var bypassInfo: String = setBypassInfo()
        protected set

    override fun toJSON(): JSONObject = super.toJSON().put("purchaseData", purchase.toString())
}
