// Stand-in for the OneStore SDK's results, products and purchases (see PurchaseClient.kt).
package com.gaa.sdk.iap

import org.json.JSONObject

class IapResult private constructor(val responseCode: Int, val message: String) {
    val isSuccess: Boolean get() = responseCode == PurchaseClient.ResponseCode.RESULT_OK
    val isFailure: Boolean get() = !isSuccess

    class Builder internal constructor() {
        private var code = 0
        private var message = ""
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setMessage(message: String) = apply { this.message = message }
        fun build() = IapResult(code, message)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/** A product in the store; the price is in micros, as text. */
class ProductDetail(val productId: String, val type: String, val title: String, val priceAmountMicros: String, val priceCurrencyCode: String) {
    val price: String get() = "%.2f".format(priceAmountMicros.toLong() / 1E06)
    val originalJson: String
        get() = JSONObject().put("productId", productId).put("type", type).put("title", title).put("price", price)
            .put("priceAmountMicros", priceAmountMicros).put("priceCurrencyCode", priceCurrencyCode).toString()
}

/** A purchase: the store's JSON and its signature. */
class PurchaseData(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val orderId: String = json.getString("orderId")
    val packageName: String = json.getString("packageName")
    val productId: String = json.getString("productId")
    val purchaseTime: Long = json.getLong("purchaseTime")
    val purchaseToken: String = json.getString("purchaseToken")
    val developerPayload: String = json.getString("developerPayload")
    val purchaseState: Int = json.getInt("purchaseState")
    /**
     * recurringState and billingKey are fixed at 0 and an empty string in this stub, whereas the
     * OneStore SDK reads both from the purchase JSON.
     */
    val recurringState: Int = 0
    val billingKey: String = ""
    internal val productType: String = json.getString("productType")
    /**
     * In this stub the flag starts false whatever acknowledgeState the JSON holds, while the
     * OneStore SDK derives it from that field.
     */
    var isAcknowledged: Boolean = false
        internal set

    override fun toString() = "PurchaseData($originalJson)"
}

class ProductDetailsParams private constructor(val productIdList: List<String>, val productType: String) {
    class Builder internal constructor() {
        private var ids: List<String> = emptyList()
        private var type = ""
        fun setProductIdList(ids: List<String>) = apply { this.ids = ids }
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = ProductDetailsParams(ids, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class PurchaseFlowParams private constructor(val productId: String, val developerPayload: String?) {
    class Builder internal constructor() {
        private var productId = ""
        private var payload: String? = null
        fun setProductId(id: String) = apply { productId = id }
        /**
         * In this stub these setters ignore their argument, and build keeps only the product id
         * and payload. The OneStore SDK's builder carries the product type, name, game user id and
         * subscription update into the purchase flow.
         */
        fun setProductType(type: String) = this
        fun setProductName(name: String) = this
        fun setDeveloperPayload(payload: String) = apply { this.payload = payload }
        fun setGameUserId(id: String) = this
        fun setSubscriptionUpdateParams(params: SubscriptionUpdateParams) = this
        fun build() = PurchaseFlowParams(productId, payload)
    }

    class SubscriptionUpdateParams private constructor() {
        class Builder internal constructor() {
            fun setOldPurchaseToken(token: String) = this
            fun setProrationMode(mode: Int) = this
            fun build() = SubscriptionUpdateParams()
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseData: PurchaseData) {
    class Builder internal constructor() {
        private var data: PurchaseData? = null
        fun setPurchaseData(data: PurchaseData) = apply { this.data = data }
        fun build() = ConsumeParams(data!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgeParams private constructor(val purchaseData: PurchaseData) {
    class Builder internal constructor() {
        private var data: PurchaseData? = null
        fun setPurchaseData(data: PurchaseData) = apply { this.data = data }
        fun build() = AcknowledgeParams(data!!)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener { fun onPurchasesUpdated(result: IapResult, purchases: MutableList<PurchaseData>?) }
fun interface IapResultListener { fun onResponse(result: IapResult) }
interface PurchaseClientStateListener { fun onSetupFinished(result: IapResult); fun onServiceDisconnected() }
interface ProductDetailsListener { fun onProductDetailsResponse(iapResult: IapResult, productDetailList: List<ProductDetail>?) }
interface QueryPurchasesListener { fun onPurchasesResponse(result: IapResult, purchases: List<PurchaseData>?) }
interface ConsumeListener { fun onConsumeResponse(result: IapResult, data: PurchaseData?) }
interface AcknowledgeListener { fun onAcknowledgeResponse(result: IapResult, data: PurchaseData?) }
interface StoreInfoListener { fun onStoreInfoResponse(result: IapResult, storeCode: String) }
