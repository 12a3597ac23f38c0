/*
 * Public in-app purchase V4 entry points. Each method that takes a listener logs the call through
 * LoggerImpl.apiCalledLog and hands the work to IapV4Impl, keeping no state of its own; the answer
 * reaches the caller's listener. The nested types carry the data both ways: IAPV4Type maps the
 * server's market id to a market, IAPV4Product wraps a product's JSON, IAPV4Receipt subclasses
 * describe a purchase, and IAPV4PurchaseParam carries subscription arguments. The regular and
 * subscription variants of product info and restore share one IapV4Impl method and differ only in
 * a boolean flag. getSelectedMarket only reads IapV4Impl.connectedMarketType.
 */
package com.galvivo

import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * In-app purchase V4 API.
 *
 * The game connects to the market that the server gives it (marketConnect), reads its products,
 * buys, restores and finishes transactions. Every answer comes once, to the listener.
 */
object IAPV4 {
    @JvmStatic
    val TAG = "IAPV4"

    /** The markets, by the id the server gives them. */
    enum class IAPV4Type(val value: Int) {
        GOOGLE_PLAYSTORE(1),
        ONESTORE(2),
        HIVE_LEBI(3);

        companion object {
            /**
             * It searches the entries one by one; an id with no market, such as 4, gives null
             * rather than throwing.
             */
            @JvmStatic
            fun fromValue(value: Int): IAPV4Type? = values().firstOrNull { it.value == value }
        }
    }

    /** A product as the server sells it: its market pid and the market's price. */
    class IAPV4Product(json: String) {
        /**
         * The parsed object is kept. getString makes a missing market_pid throw JSONException from
         * the constructor, while a missing currency reads as "" and a missing price reads as 0.0.
         */
        private val json = JSONObject(json)
        val marketPid: String = this.json.getString("market_pid")
        val currency: String = this.json.optString("currency")
        val price: Double = this.json.optDouble("price", 0.0)

        /**
         * It re-parses the kept text, so the caller gets a separate object and cannot change this
         * product's own JSON.
         */
        fun toJSON(): JSONObject = JSONObject(json.toString())

        override fun toString() = "IAPV4Product $json"
    }

    /**
     * A purchase of a product on a market. Each market's receipt gives what its store returned;
     * the account is the one signed in when the receipt was made.
     */
    abstract class IAPV4Receipt(val type: IAPV4Type, val product: IAPV4Product, val receiptVersion: Int) {
        /**
         * It is read once, when the receipt object is constructed, from whatever
         * HiveLifecycle.account holds at that moment.
         */
        val account: HiveLifecycle.HiveAccount = HiveLifecycle.account
        /**
         * Only subclasses can assign it; setBypassInfo and toJSON write a null value as "".
         */
        abstract var iapPayload: String?
            protected set
        abstract val isRestore: Boolean
        /**
         * setBypassInfo only returns its text and does not store it, so what this field holds is
         * up to each subclass.
         */
        abstract var bypassInfo: String
            protected set
        /** What the game server checks with the market. */
        abstract val hiveiapReceipt: String
        abstract val uniqueId: String
        abstract val purchaseLog: JSONObject
        /**
         * It is 1 unless a subclass overrides it.
         */
        open val quantity: Int = 1

        /** The receipt as the game's server takes it over: market, product, payload and the market's receipt. */
        fun setBypassInfo(): String = JSONObject()
            .put("market_id", type.value)
            .put("market_pid", product.marketPid)
            .put("iap_payload", iapPayload ?: "")
            .put("hiveiap_receipt", hiveiapReceipt)
            .put("vid", account.vid ?: account.uid ?: "")
            .toString()

        /**
         * It is open so subclasses can add their market's fields. type goes out as its number, so
         * GOOGLE_PLAYSTORE becomes 1, and product goes out as a copy of its JSON.
         */
        open fun toJSON(): JSONObject = JSONObject()
            .put("type", type.value)
            .put("product", product.toJSON())
            .put("iapPayload", iapPayload ?: "")
            .put("isRestore", isRestore)
            .put("quantity", quantity)
            .put("hiveiapReceipt", hiveiapReceipt)
            .put("bypassInfo", bypassInfo)

        /**
         * It shows only the product's marketPid, not the product's whole JSON.
         */
        override fun toString() = "IAPV4Receipt type: $type, product: ${product.marketPid}, isRestore: $isRestore, payload: $iapPayload"
    }

    /** A subscription purchase: the product, the game's payload and the subscription it replaces. */
    class IAPV4PurchaseParam private constructor(val marketPid: String, val iapPayload: String?, val oldMarketPid: String?) {
        /**
         * build does no checks: an unset marketPid comes out as "", and an unset payload or old
         * pid comes out as null.
         */
        class Builder {
            private var marketPid = ""
            private var iapPayload: String? = null
            private var oldMarketPid: String? = null

            fun setMarketPid(marketPid: String) = apply { this.marketPid = marketPid }
            fun setIapPayload(iapPayload: String?) = apply { this.iapPayload = iapPayload }
            fun setOldMarketPid(oldMarketPid: String?) = apply { this.oldMarketPid = oldMarketPid }

            /** The engine's JSON: marketPid, iapPayload, oldMarketPid; a malformed text leaves them unset. */
            fun setFromJson(json: String?) = apply {
                // JSONObject throws on null or malformed text; runCatching turns that into null,
                // and the builder then keeps its earlier values. A parsed object overwrites all
                // three fields, so a missing marketPid becomes "". For example,
                // {"marketPid":"p1","iapPayload":""} gives marketPid p1, iapPayload null and
                // oldMarketPid null.
                runCatching { JSONObject(json ?: "") }.getOrNull()?.let {
                    marketPid = it.optString("marketPid")
                    iapPayload = it.optString("iapPayload").ifEmpty { null }
                    oldMarketPid = it.optString("oldMarketPid").ifEmpty { null }
                }
            }

            fun build() = IAPV4PurchaseParam(marketPid, iapPayload, oldMarketPid)
        }

        override fun toString() = "IAPV4PurchaseParam marketPid: $marketPid, iapPayload: $iapPayload, oldMarketPid: $oldMarketPid"
    }

    interface IAPV4MarketInfoListener {
        fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4Type>?)
    }

    interface IAPV4ProductInfoListener {
        /**
         * balance comes alongside the product list, and the list is nullable, so handlers must
         * allow for null.
         */
        fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4Product>?, balance: Int)
    }

    interface IAPV4PurchaseListener {
        fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4Receipt?)
    }

    interface IAPV4RestoreListener {
        fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4Receipt>?)
    }

    interface IAPV4TransactionFinishListener {
        fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String)
    }

    interface IAPV4TransactionMultiFinishListener {
        /**
         * The results and the market pids arrive as two separate lists, not as pairs.
         */
        fun onIAPV4TransactionMultiFinish(resultList: ArrayList<ResultAPI>, marketPidList: ArrayList<String>)
    }

    interface IAPV4BalanceInfoListener {
        fun onIAPV4Balance(result: ResultAPI, balance: Int)
    }

    interface IAPV4CheckPromotePurchaseListener {
        fun onIAPV4CheckPromotePurchase(result: ResultAPI, marketPid: String)
    }

    @JvmStatic
    fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        IapV4Impl.marketConnect(listener)
    }

    @JvmStatic
    fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // false asks IapV4Impl.getProductInfo for regular products; getSubscriptionProductInfo
        // passes true to the same method.
        IapV4Impl.getProductInfo(false, listener)
    }

    @JvmStatic
    fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        IapV4Impl.getProductInfo(true, listener)
    }

    @JvmStatic
    fun getMarketProductInfo(marketPidList: ArrayList<String>, listener: IAPV4ProductInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "marketPidList = $marketPidList")
        IapV4Impl.getMarketProductInfo(marketPidList, listener)
    }

    @JvmStatic
    fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4PurchaseListener) {
        // Only marketPid is logged; the payload is passed on but never written to the log.
        LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid")
        IapV4Impl.purchase(marketPid, iapPayload, listener)
    }

    @JvmStatic
    fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, iapPayload: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid, oldMarketPid = $oldMarketPid")
        // oldMarketPid comes before iapPayload and both are nullable strings, so swapped arguments
        // still compile. The method builds the same IAPV4PurchaseParam that purchaseSubscription
        // takes and follows that path.
        IapV4Impl.purchaseSubscription(IAPV4PurchaseParam.Builder().setMarketPid(marketPid).setOldMarketPid(oldMarketPid).setIapPayload(iapPayload).build(), listener)
    }

    @JvmStatic
    fun purchaseSubscription(param: IAPV4PurchaseParam, listener: IAPV4PurchaseListener) {
        // The whole param is logged through its toString, payload included.
        LoggerImpl.apiCalledLog(TAG, "param = $param")
        IapV4Impl.purchaseSubscription(param, listener)
    }

    @JvmStatic
    fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        // false restores regular purchases; restoreSubscription passes true to the same method.
        IapV4Impl.restore(false, listener)
    }

    @JvmStatic
    fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        IapV4Impl.restore(true, listener)
    }

    @JvmStatic
    fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.apiCalledLog(TAG, "marketPid = $marketPid")
        IapV4Impl.transactionFinish(marketPid, listener)
    }

    @JvmStatic
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4TransactionMultiFinishListener) {
        LoggerImpl.apiCalledLog(TAG, "marketPidList = $marketPidList")
        IapV4Impl.transactionMultiFinish(marketPidList, listener)
    }

    @JvmStatic
    fun showMarketSelection(listener: IAPV4MarketInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        IapV4Impl.showMarketSelection(listener)
    }

    @JvmStatic
    fun getBalanceInfo(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        IapV4Impl.getBalanceInfo(listener)
    }

    @JvmStatic
    fun showCharge(listener: IAPV4BalanceInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        IapV4Impl.showCharge(listener)
    }

    @JvmStatic
    fun checkPromotePurchase(listener: IAPV4CheckPromotePurchaseListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        IapV4Impl.checkPromotePurchase(listener)
    }

    /** The market marketConnect connected to, or null. */
    @JvmStatic
    fun getSelectedMarket(): IAPV4Type? = IapV4Impl.connectedMarketType

    /** The uuid the markets know the signed-in account by. */
    @JvmStatic
    fun getAccountUuid(): String? = HiveLifecycle.account.getAccountUuid()

    /**
     * It takes a Kotlin function instead of a listener interface, so Java callers pass a Function1
     * that returns Unit.
     */
    @JvmStatic
    fun showInAppMessages(categoryId: Int, listener: (Int) -> Unit) {
        LoggerImpl.apiCalledLog(TAG, "categoryId = $categoryId")
        IapV4Impl.showInAppMessages(categoryId, listener)
    }
}
