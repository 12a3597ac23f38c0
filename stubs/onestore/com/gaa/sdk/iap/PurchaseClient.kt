// Stand-in for the OneStore in-app purchase SDK (com.gaa.sdk.iap, v21), which no registry here
// serves: only the members the SDK's OneStore market calls. The store keeps, on this device, the
// game's products in the store (those a test lists), the purchases its user owns, and whether a
// user is signed in and pays. It answers not signed in and unpaid (the user leaves the payment
// screen) unless a test's own call sets Store. Answers arrive on the main thread, as the SDK's do.
package com.gaa.sdk.iap

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

class PurchaseClient private constructor(private val activity: Activity, private val publicKey: String, private val listener: PurchasesUpdatedListener?) {

    /** The store on this device. */
    object Store {
        @JvmField var signedIn = false
        @JvmField var userPays = false
        /** The game's products in the store: id to type ("inapp" or "subscription"), title and price. */
        @JvmField val products = linkedMapOf<String, ProductDetail>()
        @JvmField val owned = linkedMapOf<String, PurchaseData>()
        const val storeCode = "STAND-IN-STORE"
    }

    object ResponseCode {
        const val RESULT_OK = 0
        const val RESULT_USER_CANCELED = 1
        const val RESULT_SERVICE_UNAVAILABLE = 2
        const val RESULT_ITEM_UNAVAILABLE = 4
        const val RESULT_DEVELOPER_ERROR = 5
        const val RESULT_ITEM_ALREADY_OWNED = 7
        const val RESULT_ITEM_NOT_OWNED = 8
        const val RESULT_NEED_LOGIN = 10
        const val RESULT_NEED_UPDATE = 11
    }

    private val main = Handler(Looper.getMainLooper())
    private var connected = false

    private fun result(code: Int, message: String) = IapResult.newBuilder().setResponseCode(code).setMessage(message).build()

    private fun ready(): IapResult? = when {
        publicKey.isBlank() -> result(ResponseCode.RESULT_DEVELOPER_ERROR, "no license key")
        !Store.signedIn -> result(ResponseCode.RESULT_NEED_LOGIN, "no user signed in to the store")
        !connected -> result(ResponseCode.RESULT_SERVICE_UNAVAILABLE, "not connected")
        else -> null
    }

    fun startConnection(listener: PurchaseClientStateListener) {
        connected = publicKey.isNotBlank() && Store.signedIn
        main.post { listener.onSetupFinished(ready() ?: result(ResponseCode.RESULT_OK, "connected")) }
    }

    fun endConnection() {
        connected = false
    }

    fun getStoreInfoAsync(listener: StoreInfoListener) {
        main.post { listener.onStoreInfoResponse(ready() ?: result(ResponseCode.RESULT_OK, "ok"), Store.storeCode) }
    }

    fun queryProductDetailsAsync(params: ProductDetailsParams, listener: ProductDetailsListener) {
        val found = params.productIdList.mapNotNull { Store.products[it] }.filter { it.type == params.productType }
        main.post { listener.onProductDetailsResponse(ready() ?: result(ResponseCode.RESULT_OK, "ok"), found) }
    }

    /** The payment screen: a user who pays gets the purchase, signed for the game's license key; otherwise the user leaves it. */
    fun launchPurchaseFlow(activity: Activity, params: PurchaseFlowParams): IapResult {
        ready()?.let { return it }
        val product = Store.products[params.productId] ?: return result(ResponseCode.RESULT_ITEM_UNAVAILABLE, "no such product")
        if (Store.owned.containsKey(product.productId)) return result(ResponseCode.RESULT_ITEM_ALREADY_OWNED, "already owned")
        main.post {
            if (!Store.userPays) {
                listener?.onPurchasesUpdated(result(ResponseCode.RESULT_USER_CANCELED, "the user left the payment"), null)
                return@post
            }
            val json = JSONObject().put("orderId", "ORDER-" + UUID.randomUUID()).put("packageName", activity.packageName)
                .put("productId", product.productId).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", UUID.randomUUID().toString()).put("developerPayload", params.developerPayload ?: "")
                .put("purchaseState", 0).put("acknowledgeState", 0).put("productType", product.type).toString()
            val signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest((publicKey + json).toByteArray()), Base64.NO_WRAP)
            val purchase = PurchaseData(json, signature)
            Store.owned[product.productId] = purchase
            listener?.onPurchasesUpdated(result(ResponseCode.RESULT_OK, "paid"), mutableListOf(purchase))
        }
        return result(ResponseCode.RESULT_OK, "payment screen shown")
    }

    fun queryPurchasesAsync(productType: String, listener: QueryPurchasesListener) {
        val owned = Store.owned.values.filter { it.productType == productType }
        main.post { listener.onPurchasesResponse(ready() ?: result(ResponseCode.RESULT_OK, "ok"), owned) }
    }

    /** A consumed item is no longer owned and can be bought again. */
    fun consumeAsync(params: ConsumeParams, listener: ConsumeListener) {
        val removed = Store.owned.remove(params.purchaseData.productId)
        main.post { listener.onConsumeResponse(ready() ?: if (removed != null) result(ResponseCode.RESULT_OK, "consumed") else result(ResponseCode.RESULT_ITEM_NOT_OWNED, "not owned"), removed) }
    }

    fun acknowledgeAsync(params: AcknowledgeParams, listener: AcknowledgeListener) {
        val owned = Store.owned[params.purchaseData.productId]?.also { it.isAcknowledged = true }
        main.post { listener.onAcknowledgeResponse(ready() ?: if (owned != null) result(ResponseCode.RESULT_OK, "acknowledged") else result(ResponseCode.RESULT_ITEM_NOT_OWNED, "not owned"), owned) }
    }

    /** The store app is current here. */
    fun launchUpdateOrInstallFlow(activity: Activity, listener: IapResultListener) {
        main.post { listener.onResponse(result(ResponseCode.RESULT_OK, "up to date")) }
    }

    class Builder internal constructor(private val activity: Activity) {
        private var key = ""
        private var listener: PurchasesUpdatedListener? = null
        fun setBase64PublicKey(key: String) = apply { this.key = key }
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = PurchaseClient(activity, key, listener)
    }

    companion object {
        @JvmStatic
        fun newBuilder(activity: Activity) = Builder(activity)
    }
}
