package com.galvivo.iapv4

import android.app.Activity
import com.galvivo.IAPV4
import com.galvivo.logger.LoggerImpl
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * A market (Google Play, OneStore): connecting, its products, purchases, restores and finishing
 * transactions. The market data (pid lists, license key) is the server's, set by IapV4Impl before
 * marketConnect.
 */
abstract class BaseMarketAPI {
    var initialized = false
    lateinit var market: IapV4Impl.IAPV4Market

    /** The server's products of this market, by market pid, from the last product request. */
    private val products = ConcurrentHashMap<String, IAPV4.IAPV4Product>()

    fun isMarketValueInitialized() = this::market.isInitialized

    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    open fun onDestroy(activity: Activity) {}

    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)
    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    abstract fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    abstract fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener)
    abstract fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener)
    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)
    abstract fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener)
    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    /** The server's product for a market pid, once the product info was read. */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? = products[marketPid]

    fun internalProductInfo(marketName: String, marketProducts: List<MarketProduct>, listener: IAPV4.IAPV4ProductInfoListener) =
        requestProducts(marketName, "inapp", marketProducts, listener)

    fun internalSubscriptionProductInfo(marketName: String, marketProducts: List<MarketProduct>, listener: IAPV4.IAPV4ProductInfoListener) =
        requestProducts(marketName, "subscription", marketProducts, listener)

    /** The market's products go to the server, which answers the game's products with the market's prices. */
    private fun requestProducts(marketName: String, pidType: String, marketProducts: List<MarketProduct>, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.d("[HiveIAP] $marketName $pidType product info: ${marketProducts.size} market products")
        val marketProductInfo = JSONObject().put("market_product_list", JSONArray(marketProducts.map { it.toJSONObject() }))
        IapV4Network.product(pidType, marketProductInfo) { result, _, productList ->
            productList?.forEach { products[it.marketPid] = it }
            listener.onIAPV4ProductInfo(result, productList, 0)
        }
    }
}
