/*
 * Wraps a ONE store PurchaseData as an IAPV4 receipt. The constructor copies the purchase's fields
 * into read-only properties once. It then derives the receipt string, the unique id, an empty
 * purchase log and the bypass info from those copies. toString and toJSON add the same copied
 * fields to the superclass output, so they show the purchase as it was at construction. isRestore
 * is true unless the caller passes false.
 */
package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.PurchaseData
import com.galvivo.IAPV4
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import org.json.JSONObject

class OneStoreReceipt(product: IAPV4.IAPV4Product, purchase: PurchaseData, storeCode: String?, iapPayload: String? = null, override val isRestore: Boolean = true)
: IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.ONESTORE, product, 7) {

    override var iapPayload: String? = iapPayload
        protected set
    override var bypassInfo: String
        protected set


    val purchase: PurchaseData = purchase
    val purchaseData: String?
    val storeCode: String?
    val signature: String?
    val orderId: String
    val packageName: String?
    val productId: String?
    val purchaseTime: Long
    val acknowledgeState: Int
    val purchaseToken: String?
    val billingKey: String?
    val purchaseState: Int
    val recurringState: Int

    override val hiveiapReceipt: String
    override val uniqueId: String

    override val purchaseLog: JSONObject

    init {
        this.purchaseData = purchase.originalJson
        this.storeCode = storeCode
        this.signature = purchase.signature
        this.orderId = purchase.orderId
        this.packageName = purchase.packageName
        this.productId = purchase.productId
        this.purchaseTime = purchase.purchaseTime
        // The boolean acknowledgment is stored as an integer: an acknowledged purchase gives 1,
        // any other gives 0.
        this.acknowledgeState = if (purchase.isAcknowledged) 1 else 0
        this.purchaseToken = purchase.purchaseToken
        this.billingKey = purchase.billingKey
        this.purchaseState = purchase.purchaseState
        this.recurringState = purchase.recurringState

        // The receipt is a JSON string holding the raw purchase JSON, its signature and the store
        // code. If building it throws, the receipt becomes an empty string instead of failing
        // construction.
        this.hiveiapReceipt = runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_purchase_data, purchaseData)
                put(HiveKeys.KEY_signature, signature)
                put(HiveKeys.KEY_store_code, storeCode)
            }.toString()
        }.getOrDefault("")

        // The order id also serves as the receipt's unique id.
        this.uniqueId = orderId
        purchaseLog = runCatching { JSONObject() }.getOrDefault(JSONObject())
        // Runs last in init, so every other property of this receipt is already assigned when
        // setBypassInfo is called.
        bypassInfo = setBypassInfo()
    }

    override fun toString(): String {
        // Starts from the superclass text. The appended blank line separates the raw receipt parts
        // from the parsed purchase fields.
        val buffer = StringBuilder(super.toString())
        buffer.append("\n    purchaseData: $purchaseData")
        buffer.append("\n    signature: $signature")
        buffer.append("\n    storeCode: $storeCode")
        buffer.append("\n")
        buffer.append("\n    orderId: $orderId")
        buffer.append("\n    packageName: $packageName")
        buffer.append("\n    productId: $productId")
        buffer.append("\n    purchaseTime: $purchaseTime")
        buffer.append("\n    acknowledgeState: $acknowledgeState")
        buffer.append("\n    purchaseToken: $purchaseToken")
        buffer.append("\n    billingKey: $billingKey")
        buffer.append("\n    purchaseState: $purchaseState")
        buffer.append("\n    recurringState: $recurringState")
        buffer.append("\n")
        return buffer.toString()
    }

    override fun toJSON(): JSONObject {
        return super.toJSON().apply {
            // These keys are different HiveKeys constants from the ones hiveiapReceipt uses for
            // the same three values.
            put(HiveKeys.KEY_purchaseData, purchaseData)
            put(HiveKeys.KEY_signature, signature)
            put(HiveKeys.KEY_storeCode, storeCode)
            put(HiveKeys.KEY_orderId, orderId)
            put(HiveKeys.KEY_packageName, packageName)
            put(HiveKeys.KEY_productId, productId)
            put(HiveKeys.KEY_purchaseTime, purchaseTime)
            put(HiveKeys.KEY_acknowledgeState, acknowledgeState)
            put(HiveKeys.KEY_purchaseToken, purchaseToken)
            put(HiveKeys.KEY_billingKey, billingKey)
            put(HiveKeys.KEY_purchaseState, purchaseState)
            put(HiveKeys.KEY_recurringState, recurringState)
        }
    }
}
