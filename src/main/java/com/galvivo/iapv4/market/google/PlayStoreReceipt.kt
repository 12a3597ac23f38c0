/*
 * Builds a Play Store receipt from the game's product, the wrapped store product and a billing
 * Purchase. Every value is copied once in init, so later reads never go back to the Purchase. It
 * also derives a compact receipt string and a unique id for the purchase, and toJSON extends the
 * base class JSON with the purchase fields. isRestore defaults to true and iapPayload to null
 * unless the caller passes them.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.Purchase
import com.galvivo.IAPV4
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.put
import org.json.JSONObject

class PlayStoreReceipt(product: IAPV4.IAPV4Product, playStoreProduct: PlayStoreProduct, playStorePurchase: Purchase, iapPayload:String? = null, isRestore: Boolean = true):
    IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE, product, 6) {

    /**
     * Declared with null here and then overwritten in init from the constructor argument of the
     * same name.
     */
    override var iapPayload: String? = null
    /**
     * 영수증이 재발행 여부
     */
    override val isRestore: Boolean

    val purchaseData: String
    val signature: String
    val itemType: String
    val orderId: String?
    val packageName: String
    val productId: String
    val purchaseTime: Long
    val purchaseState: Int
    val developerPayload: String
    val token: String
    val gameCurrency: String
    val gamePrice: Double
    val obfuscatedAccountId: String?
    val serverId: String
    override val quantity: Int

    override val hiveiapReceipt: String

    override val uniqueId: String
    override val purchaseLog: JSONObject
    override var bypassInfo: String

    init {
        this.iapPayload = iapPayload
        this.isRestore = isRestore
        purchaseData = playStorePurchase.originalJson
        signature = playStorePurchase.signature
        itemType = playStoreProduct.type
        orderId = playStorePurchase.orderId
        packageName = playStorePurchase.packageName
        // Only the first product of the purchase is kept, so a purchase listing several products
        // records just that one.
        productId = playStorePurchase.products[0]
        purchaseTime = playStorePurchase.purchaseTime
        purchaseState = playStorePurchase.purchaseState
        developerPayload = playStorePurchase.developerPayload
        token = playStorePurchase.purchaseToken
        // Currency and price come from the game-side product, not from the store listing held in
        // playStoreProduct.
        gameCurrency = product.currency

        gamePrice = product.price
        obfuscatedAccountId = playStorePurchase.accountIdentifiers?.obfuscatedAccountId
        serverId = Configuration.serverId
        quantity = playStorePurchase.quantity
        // Holds only the purchase data and signature, as a JSON string; if building it throws, an
        // empty string is stored instead.
        hiveiapReceipt = runCatching {
            val json = JSONObject().apply {
                put(KEY_purchase_data, purchaseData)
                put(KEY_signature, signature)
            }
            json.toString()
        }.getOrElse { "" }

        // Prefers the order id; when it is null, empty or only whitespace, the purchase token is
        // used, so the receipt always has an id.
        uniqueId = playStorePurchase.orderId?.takeIf { it.isNotBlank() } ?: playStorePurchase.purchaseToken
        purchaseLog = runCatching { JSONObject() }.getOrElse { JSONObject() }
        // Assigned last, so every other field is already set when setBypassInfo runs.
        bypassInfo = setBypassInfo()
    }
    override fun toString(): String {
        val sb = StringBuilder(super.toString())
        sb.append("\n    purchaseData: $purchaseData")
        sb.append("\n    signature: $signature")
        sb.append("\n")
        sb.append("\n    itemType: $itemType")
        sb.append("\n    orderId: $orderId")
        sb.append("\n    packageName: $packageName")
        sb.append("\n    productId: $productId")
        sb.append("\n    purchaseTime: $purchaseTime")
        sb.append("\n    purchaseState: $purchaseState")
        sb.append("\n    developerPayload: $developerPayload")
        sb.append("\n    token: $token")
        sb.append("\n    gameCurrency: $gameCurrency")
        sb.append("\n    gamePrice: $gamePrice")
        sb.append("\n")
        return sb.toString()
    }
    override fun toJSON(): JSONObject {
        val obj = super.toJSON()
        // Adds the purchase fields on top of the base JSON. orderId may be null, and org.json's
        // put with a null value leaves that key out.
        obj.put(KEY_purchaseData, purchaseData)
        obj.put(KEY_signature, signature)
        obj.put(KEY_itemType, itemType)
        obj.put(KEY_orderId, orderId)
        obj.put(KEY_packageName, packageName)

        obj.put(KEY_sku, productId)

        obj.put(KEY_developerPayload, developerPayload)
        obj.put(KEY_token, token)
        // Falls back to the account uid when vid is null.
        obj.put(KEY_vid, account.vid ?: account.uid)
        obj.put(KEY_gameCurrency, gameCurrency)
        obj.put(KEY_gamePrice, gamePrice)
        obj.put(KEY_serverId, serverId)
        return obj
    }
}
