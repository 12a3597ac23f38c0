/*
 * Runs the Lebi market entirely through IapV4Network.lebi requests. Each operation launches on an
 * IO scope, sends one request and turns the response into a ResultAPI and receipts. marketConnect
 * loads lebiProducts, on which product info, purchase and restore depend through the base's
 * product lookup. marketConnect and getBalance switch to the main thread before answering, and
 * getProductInfo reaches it through getBalance.
 */
package com.galvivo.iapv4.market.lebi

import android.app.Activity
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.SelfClosingPage
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.IapV4Network
import com.galvivo.iapv4.IapV4Network.REQUEST_NETWORK_API
import com.galvivo.iapv4.IapV4Network.toResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The Lebi market: a wallet the platform server keeps for each player. Its products and their
 * prices in Lebi, the balance, payments from the balance, and the purchases not finished yet are
 * the server's; the player charges the wallet on the server's charge page.
 */
object Lebi : BaseMarketAPI() {
    /**
     * A SupervisorJob keeps one failed request from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Replaced only by a successful connect; a failed one keeps the previous list.
     */
    private var lebiProducts: List<LebiProduct> = emptyList()

    /** Connected once the server gives the wallet's products for the market's pids. */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        scope.launch {
            // The request names the market's in-app pids only, and subscription pids are not sent.
            val catalog = IapV4Network.lebi(REQUEST_NETWORK_API.REQUEST_PRODUCT,
                JSONObject().put("market_pid_list", org.json.JSONArray(market.marketPidList))).response
            val list = catalog.contentJSONObject.optJSONArray("product_list")
            // Example: a successful response without product_list still fails with -5 and the
            // server's message.
            initialized = catalog.isSuccess && list != null
            // list is non-null here because initialized required it.
            if (initialized) lebiProducts = (0 until list!!.length()).map { LebiProduct(list.getJSONObject(it)) }
            LoggerImpl.i("[HiveIAP] Lebi marketConnect: $initialized ${lebiProducts.map { it.marketPid }}")
            val result = if (initialized) ResultAPI() else ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] Lebi: ${catalog.iapV4ResultMsg}")
            withContext(Dispatchers.Main) { listener.onIAPV4MarketInfo(result, arrayListOf(IAPV4.IAPV4Type.HIVE_LEBI)) }
        }
    }

    /** The game's products at their Lebi prices, with the player's balance. */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) =
        internalProductInfo("Lebi", lebiProducts, object : IAPV4.IAPV4ProductInfoListener {
            // Keeps the base's result and list but replaces its balance with the server's. The
            // balance request's own result is ignored, and a balance missing from its response
            // reads as 0.
            override fun onIAPV4ProductInfo(result: ResultAPI, iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?, balance: Int) =
                getBalance { _, lebi -> listener.onIAPV4ProductInfo(result, iapV4ProductList, lebi) }
        })

    /**
     * Answered at once as not supported, with no list and a balance of 0.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) =
        listener.onIAPV4ProductInfo(IapV4Impl.notSupported("subscriptions"), null, 0)

    /** Paid from the balance: the server takes the price and keeps the purchase until it is finished. */
    override fun purchase(marketPid: String, iapPayload: String?, listener: IAPV4.IAPV4PurchaseListener) {
        // A pid the base's product lookup does not know fails with -1 without contacting the
        // server.
        val product = getProductInfo(marketPid)
            ?: return IapV4Impl.onPurchaseFinish(ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID, "[HiveIAP] Lebi purchase error: need product info for market pid"), null, listener)
        scope.launch {
            val paid = IapV4Network.lebi(REQUEST_NETWORK_API.REQUEST_PURCHASE, JSONObject().put("market_pid", marketPid)).response
            val purchase = paid.contentJSONObject.optJSONObject("purchase")
            // Success needs both a successful response and a purchase object. The receipt is built
            // from the server's record and the caller's payload.
            if (paid.isSuccess && purchase != null) IapV4Impl.onPurchaseFinish(ResultAPI(), LebiReceipt(product, purchase, iapPayload, false), listener)
            else IapV4Impl.onPurchaseFinish(ResultAPI(-8, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] Lebi purchase failed: ${paid.iapV4ResultMsg}"), null, listener)
        }
    }

    override fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener) =
        IapV4Impl.onPurchaseFinish(IapV4Impl.notSupported("subscriptions"), null, listener)

    /** The purchases the server keeps unfinished. */
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        scope.launch {
            val owned = IapV4Network.lebi(REQUEST_NETWORK_API.REQUEST_RESTORE).response
            val list = owned.contentJSONObject.optJSONArray("purchase_list")
            if (!owned.isSuccess || list == null) {
                return@launch IapV4Impl.onRestoreFinish(ResultAPI(-8, ResultAPI.Code.IAPV4FailToRestore, "[HiveIAP] Lebi restore failed: ${owned.iapV4ResultMsg}"), null, listener)
            }
            // Each purchase is matched by its productId, and one the base does not know is
            // dropped. If that leaves none, the answer is code 10.
            val receipts = (0 until list.length()).map { list.getJSONObject(it) }
                .mapNotNull { purchase -> getProductInfo(purchase.optString("productId"))?.let { LebiReceipt(it, purchase, null, true) } }
            if (receipts.isEmpty()) IapV4Impl.onRestoreFinish(ResultAPI(10, ResultAPI.Code.IAPV4NothingToRestore, "[HiveIAP] Lebi restore not owned"), null, listener)
            else IapV4Impl.onRestoreFinish(ResultAPI(), receipts, listener)
        }
    }

    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) =
        IapV4Impl.onRestoreFinish(IapV4Impl.notSupported("subscriptions"), null, listener)

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        scope.launch {
            val finished = IapV4Network.lebi(REQUEST_NETWORK_API.REQUEST_FINISH, JSONObject().put("market_pid", marketPid)).response
            // The server's answer is passed on as it is, through toResultAPI.
            IapV4Impl.onTransactionFinish(finished.toResultAPI(), marketPid, null, listener)
        }
    }

    /** The player's balance, answered on the main thread. */
    fun getBalance(callback: (ResultAPI, Int) -> Unit) {
        scope.launch {
            val wallet = IapV4Network.lebi(REQUEST_NETWORK_API.REQUEST_BALANCE).response
            // A response without balance gives 0, alongside whatever result toResultAPI makes.
            withContext(Dispatchers.Main) { callback(wallet.toResultAPI(), wallet.contentJSONObject.optInt("balance")) }
        }
    }

    /** The server's charge page; when it ends (it leaves http), the balance is read again. */
    fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        val account = HiveLifecycle.account
        // The account's vid and access token are URL-encoded into a form body, each left empty
        // when missing, and posted to the charge page.
        val form = "vid=${URLEncoder.encode(account.vid ?: "", "UTF-8")}&vid_sessionkey=${URLEncoder.encode(account.accessToken ?: "", "UTF-8")}"
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // When the page closes itself, the activity is finished and the fresh balance goes
                // to the listener.
                activity.setContentView(SelfClosingPage(activity) {
                    activity.finish()
                    getBalance(listener::onIAPV4Balance)
                }.apply { postUrl(UrlManager.IapV4.lebiCharge, form.toByteArray()) })
            }
        })
    }
}
