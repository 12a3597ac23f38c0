/*
 * Keeps the server's market list and the one market module connected to, and routes the IAPV4
 * calls to that module. marketConnect fetches the list, picks a market that has a module, and
 * stores it in marketAPI and selectedMarketId. Later calls go through connectedMarket(), so until
 * the market marks itself initialized they answer needMarketConnect. A purchase runs in three
 * steps: the server's pre-purchase check on an IO coroutine, then the market payment posted to the
 * main thread, then onPurchaseFinish, which sends the receipt to the server before the game hears.
 * The finish helpers post the game's listener to the main looper.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.IapV4Network.toResultAPI
import com.galvivo.iapv4.market.lebi.Lebi
import com.galvivo.iapv4.market.onestore.OneStore
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.module.interfaces.iapv4.market.MarketOneStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * IAPV4's work: the server's markets, the market module that marketConnect connects to, and the
 * server's checks around each purchase (before the market, and after it with the receipt).
 */
object IapV4Impl {
    /** The connected market's id (IAPV4Type.value); 0 before marketConnect. */
    @Volatile
    var selectedMarketId: Int = 0

    /**
     * Set by connect before the market's own marketConnect runs, so it can hold a market whose
     * connection is pending or failed. connectedMarket() filters such a market out, but onResume
     * and onPause reach it regardless.
     */
    private var marketAPI: BaseMarketAPI? = null
    /**
     * Replaced only by a successful market answer that lists at least one market. Until then it is
     * empty, so showMarketSelection finds no listed market for any recognized choice.
     */
    private var marketList: ArrayList<IAPV4Market> = arrayListOf()
    /**
     * The selection page address from that same market answer; it is handed to
     * MarketSelection.show as is, null included.
     */
    private var marketSelectUrl: String? = null
    /**
     * Results are posted here so the game hears purchase, restore and transaction-finish outcomes
     * on the main thread, even when the work finished on an IO thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Because of SupervisorJob, a launch that throws does not cancel the scope, so later pre- and
     * post-purchase requests still run.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** A market as the server lists it: its id, pid lists and (OneStore) license key. */
    class IAPV4Market(json: String) {
        // JSONObject throws JSONException on malformed text, so a bad entry fails construction.
        private val json = JSONObject(json)
        // optInt gives 0 for a missing or non-numeric id. iapType is null when fromValue has no
        // type for the id, and marketModule never finds a module for a null type.
        val iapType: IAPV4.IAPV4Type? = IAPV4.IAPV4Type.fromValue(this.json.optInt("market_id"))
        // Not read from the JSON here; it stays empty unless assigned after construction.
        var licenseKey: String = ""
        val marketPidList: ArrayList<String> = list("market_pid_list")
        val marketSubscriptionPidList: ArrayList<String> = list("market_subscription_pid_list")

        // A missing key, or one that is not an array, yields an empty list.
        private fun list(key: String) = ArrayList<String>().apply {
            val array = json.optJSONArray(key) ?: JSONArray()
            for (i in 0 until array.length()) add(array.getString(i))
        }
    }

    /** The market module the game has for a market type, if any. */
    private fun marketModule(type: IAPV4.IAPV4Type?): BaseMarketAPI? = when (type) {
        // Each branch looks the module up by the class name of its market interface. The result
        // counts only if it implements IapV4Module, and getMarketModuleInstance is asked again on
        // every lookup, including each candidate marketConnect tries.
        IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> HiveModuleManager.getHiveModule(MarketGoogle::class.java.name)
        IAPV4.IAPV4Type.ONESTORE -> HiveModuleManager.getHiveModule(MarketOneStore::class.java.name)
        IAPV4.IAPV4Type.HIVE_LEBI -> HiveModuleManager.getHiveModule(MarketLebi::class.java.name)
        else -> null
    }.let { (it as? IapV4Module)?.getMarketModuleInstance() }

    /**
     * initialized is the market's own flag; while it is false, callers see no market.
     */
    private fun connectedMarket(): BaseMarketAPI? = marketAPI?.takeIf { it.initialized }

    /** The market connected to, or null while none is (also after a marketConnect that failed). */
    val connectedMarketType: IAPV4.IAPV4Type? get() = connectedMarket()?.market?.iapType

    /** The market pid of the purchase last promoted in the store (interwork://iap/iappromote), until checkPromotePurchase answers it. */
    @Volatile
    var promotedMarketPid: String? = null

    /**
     * A getter, so each failure answer is a fresh ResultAPI.
     */
    private val needMarketConnect get() = ResultAPI(-7, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] marketConnect first")

    internal fun notSupported(what: String) = ResultAPI(-2, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] $what is not supported on ${IAPV4.getSelectedMarket()}")

    /** The server's markets; the one chosen before, or else the first one the game has a module for, is connected. */
    fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        // Asks for all markets. The stored list and selection URL are replaced only when the
        // request succeeds and lists at least one market.
        IapV4Network.market("all") { result, _, markets, selectUrl ->
            if (!result.isSuccess || markets.isNullOrEmpty()) {
                // A successful but empty answer becomes an empty-list error, while a failed
                // request passes its own result through.
                listener.onIAPV4MarketInfo(if (result.isSuccess) ResultAPI(-8, ResultAPI.Code.IAPV4EmptyMarketList, "market list is empty") else result, null)
                return@market
            }
            marketList = markets
            marketSelectUrl = selectUrl
            // The market chosen before wins if it is still listed and has a module; otherwise the
            // first listed market with a module is used. Example: list [ONESTORE,
            // GOOGLE_PLAYSTORE] with both modules present. If selectedMarketId equals
            // GOOGLE_PLAYSTORE's value, Google is connected; if it is 0, OneStore is.
            val market = markets.firstOrNull { it.iapType?.value == selectedMarketId && marketModule(it.iapType) != null }
                ?: markets.firstOrNull { marketModule(it.iapType) != null }
            if (market == null) {
                listener.onIAPV4MarketInfo(ResultAPI(-13, ResultAPI.Code.IAPV4FailMarketConnect, "no module for the markets ${markets.map { it.iapType }}"), null)
                return@market
            }
            connect(market, listener)
        }
    }

    private fun connect(market: IAPV4Market, listener: IAPV4.IAPV4MarketInfoListener) {
        // Returns without calling the listener when there is no module. Both callers have already
        // checked that a module exists.
        val api = marketModule(market.iapType) ?: return
        LoggerImpl.i("[HiveIAP] marketConnect: ${market.iapType}")
        // This must happen before api.marketConnect, because the market reads its pid lists and
        // license key from market.
        api.market = market
        marketAPI = api
        // The !! holds because finding a module required a non-null iapType. The id is remembered
        // so the next marketConnect prefers this market.
        selectedMarketId = market.iapType!!.value
        api.marketConnect(listener)
    }

    fun getProductInfo(subscription: Boolean, listener: IAPV4.IAPV4ProductInfoListener) {
        // "return listener…" both answers and ends the method. This listener is called on the
        // caller's thread, not posted.
        val api = connectedMarket() ?: return listener.onIAPV4ProductInfo(needMarketConnect, null, 0)
        if (subscription) api.getSubscriptionProductInfo(listener) else api.getProductInfo(listener)
    }

    /** The market's own product descriptions, on Google Play and OneStore. */
    fun getMarketProductInfo(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4ProductInfoListener) {
        when (val api = connectedMarket() ?: return listener.onIAPV4ProductInfo(needMarketConnect, null, 0)) {
            is com.galvivo.iapv4.market.google.PlayStore -> api.getMarketProductInfo(marketPidList, listener)
            is OneStore -> api.getMarketProductInfo(marketPidList, listener)
            else -> listener.onIAPV4ProductInfo(notSupported("getMarketProductInfo"), null, 0)
        }
    }

    /** The server checks the purchase first (pre-purchase); then the market takes the payment. */
    fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // With no connected market, the failure goes through onPurchaseFinish, which posts it
        // because the receipt is null.
        val api = connectedMarket() ?: return onPurchaseFinish(needMarketConnect, null, listener)
        // The market's purchase is only reached through the callback, after the server's
        // pre-purchase check succeeds.
        prePurchase(marketPid, iapPayload, listener) { api.purchase(marketPid, iapPayload, listener) }
    }

    fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) {
        val api = connectedMarket() ?: return onPurchaseFinish(needMarketConnect, null, listener)
        prePurchase(param.marketPid, param.iapPayload, listener) { api.purchaseSubscription(param, listener) }
    }

    private fun prePurchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener, onMarket: () -> Unit) {
        ioScope.launch {
            // A blocking request on an IO thread; a missing payload is sent as an empty string.
            val pre = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE,
                JSONObject().put("market_pid", marketPid).put("iap_payload", iapPayload ?: ""))
            // The market purchase is posted so that it starts on the main thread. A refused check
            // skips the market and reaches the game through onPurchaseFinish with no receipt.
            if (pre.response.isSuccess) mainHandler.post(onMarket)
            else onPurchaseFinish(pre.response.toResultAPI(), null, listener)
        }
    }

    fun restore(subscription: Boolean, listener: IAPV4.IAPV4RestoreListener) {
        val api = connectedMarket() ?: return onRestoreFinish(needMarketConnect, null, listener)
        if (subscription) api.restoreSubscription(listener) else api.restore(listener)
    }

    fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        val api = connectedMarket() ?: return onTransactionFinish(needMarketConnect, marketPid, null, listener)
        api.transactionFinish(marketPid, listener)
    }

    /** Each pid is finished in turn; the listener gets every result, in the pids' order. */
    fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        // Filled from the finish callbacks, one result per pid, each added before the next pid
        // starts.
        val results = ArrayList<ResultAPI>()
        fun next(index: Int) {
            // Ends once every pid is done; an empty list answers at once with no results. Example:
            // pids [a, b] finish a, then b, and then the listener gets [ra, rb] together with the
            // same list.
            if (index == marketPidList.size) return listener.onIAPV4TransactionMultiFinish(results, marketPidList)
            transactionFinish(marketPidList[index], object : IAPV4.IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    results.add(result)
                    // The next pid starts from inside this callback, so finishes run one at a time
                    // in list order.
                    next(index + 1)
                }
            })
        }
        next(0)
    }

    /** The server's market selection page (or the SDK's own); the player's choice is connected. */
    fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        // Only "google" and "lebi" map to a type; any other string counts as no choice.
        MarketSelection.show(marketSelectUrl) { choice ->
            val type = when (choice) {
                "google" -> IAPV4.IAPV4Type.GOOGLE_PLAYSTORE
                "lebi" -> IAPV4.IAPV4Type.HIVE_LEBI
                else -> null
            }
            val market = marketList.firstOrNull { it.iapType == type }
            when {
                type == null -> listener.onIAPV4MarketInfo(ResultAPI(-6, ResultAPI.Code.IAPV4CancelPayment, "no market chosen"), null)
                // For a chosen type that is unlisted or has no module, that type comes back in the
                // list with a not-supported result.
                market == null || marketModule(type) == null -> listener.onIAPV4MarketInfo(notSupported("the market $type"), arrayListOf(type))
                else -> connect(market, listener)
            }
        }
    }

    /** The Lebi wallet's balance; the other markets keep none. */
    fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        // Only a connected Lebi market has a wallet. listener::onIAPV4Balance is passed straight
        // through as its callback.
        val api = connectedMarket() ?: return listener.onIAPV4Balance(needMarketConnect, 0)
        if (api is Lebi) api.getBalance(listener::onIAPV4Balance) else listener.onIAPV4Balance(notSupported("getBalanceInfo"), 0)
    }

    fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        val api = connectedMarket() ?: return listener.onIAPV4Balance(needMarketConnect, 0)
        if (api is Lebi) api.showCharge(listener) else listener.onIAPV4Balance(notSupported("showCharge"), 0)
    }

    /** The purchase promoted in the store (its engagement link), answered once. */
    fun checkPromotePurchase(listener: IAPV4.IAPV4CheckPromotePurchaseListener) {
        if (connectedMarket() == null) return listener.onIAPV4CheckPromotePurchase(needMarketConnect, "")
        // Reads and clears the pid in one step, so each promotion is answered once and a second
        // call gets the empty-pid error.
        val marketPid = promotedMarketPid.also { promotedMarketPid = null }
            ?: return listener.onIAPV4CheckPromotePurchase(ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] no promoted purchase"), "")
        listener.onIAPV4CheckPromotePurchase(ResultAPI(), marketPid)
    }

    /** Google Play's in-app messages; other markets answer -2 at once. */
    fun showInAppMessages(categoryId: Int, listener: (Int) -> Unit) {
        // When no market is connected the is check fails, so the else branch answers as well.
        val api = connectedMarket()
        if (api is com.galvivo.iapv4.market.google.PlayStore) api.showInAppMessages(categoryId, listener) else listener(-2)
    }

    /** After the market: a paid purchase goes to the server (post-purchase), which checks the receipt. */
    fun onPurchaseFinish(result: ResultAPI, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4PurchaseListener) {
        // A failure, or a success without a receipt, skips the server and is posted as is.
        if (!result.isSuccess || receipt == null) {
            mainHandler.post { listener.onIAPV4Purchase(result, receipt) }
            return
        }
        ioScope.launch {
            // The receipt itself is passed along with the request, beside its pid, payload, price
            // and currency.
            val post = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_POST_PURCHASE, JSONObject()
                .put("market_pid", receipt.product.marketPid).put("iap_payload", receipt.iapPayload ?: "")
                .put("hiveiap_receipt", receipt.hiveiapReceipt).put("price", receipt.product.price).put("currency", receipt.product.currency), receipt)
            // The server's answer decides the result. On its failure the game gets the server's
            // error, with the receipt still attached; on success, the market's original result.
            mainHandler.post { listener.onIAPV4Purchase(if (post.response.isSuccess) result else post.response.toResultAPI(), receipt) }
        }
    }

    fun onRestoreFinish(result: ResultAPI, receipts: List<IAPV4.IAPV4Receipt>?, listener: IAPV4.IAPV4RestoreListener) {
        // The receipts are copied into a new ArrayList for the listener; null stays null.
        mainHandler.post { listener.onIAPV4Restore(result, receipts?.let { ArrayList(it) }) }
    }

    fun onTransactionFinish(result: ResultAPI, marketPid: String, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4TransactionFinishListener?) {
        LoggerImpl.d("[HiveIAP] transactionFinish $marketPid: $result ${receipt?.uniqueId ?: ""}")
        // A null listener is allowed, in which case the result is only logged.
        mainHandler.post { listener?.onIAPV4TransactionFinish(result, marketPid) }
    }

    /**
     * amountMicros multiplies the price by a million and drops any fraction with toLong: a price
     * of 2.5 gives 2500000.
     */
    fun createAnalyticsRevenue(receipt: IAPV4.IAPV4Receipt) = Analytics.AnalyticsRevenue(
        pid = receipt.product.marketPid,
        currency = receipt.product.currency,
        amountMicros = (receipt.product.price * 1_000_000).toLong(),
        price = receipt.product.price.toString(),
        itemCount = receipt.quantity,
        refId = receipt.uniqueId
    )

    /** The markets need no start; resume and pause go to the connected market. */
    fun onStart(activity: Activity) = Unit

    /**
     * Reaches marketAPI even before its connection finishes, unlike the calls that go through
     * connectedMarket().
     */
    fun onResume(activity: Activity) {
        marketAPI?.onResume(activity)
    }

    fun onPause(activity: Activity) {
        marketAPI?.onPause(activity)
    }

    /**
     * Only logs the codes; nothing is handed to a market here.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[HiveIAP] onActivityResult $requestCode $resultCode")
    }
}
