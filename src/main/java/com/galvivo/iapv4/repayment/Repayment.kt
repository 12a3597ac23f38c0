package com.galvivo.iapv4.repayment

import android.app.Activity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4verify.IapV4Verify
import com.galvivo.protocol.iapv4verify.RefundInfo
import com.galvivo.protocol.iapv4verify.VerifyRepayment
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The repayment a refunded player makes before playing on: the server's refunded purchases, each
 * bought again on the connected market and verified by the server; the game starts once none is
 * left to pay.
 */
class Repayment(private val activity: Activity, account: HiveLifecycle.HiveAccount?) {
    private val account = account ?: HiveLifecycle.account
    internal val dataSource = RepaymentDataSource()
    internal lateinit var repaymentUi: RepaymentUi
    private var products: Map<String, IAPV4.IAPV4Product> = emptyMap()

    fun show(startGameListener: () -> Unit) {
        repaymentUi = RepaymentUi(this, startGameListener)
        HiveUiActivity.launch(activity, repaymentUi)
    }

    /** The market and its products, for a screen opened before the game connected to it. */
    internal suspend fun prepareMarket() {
        if (IAPV4.getSelectedMarket() == null) suspendCancellableCoroutine { IAPV4.marketConnect(RepaymentIapV4marketConnectClosure2x1(it)) }
        products = suspendCancellableCoroutine<HashMap<String, IAPV4.IAPV4Product>?> { IAPV4.getProductInfo(RepaymentIapV4getProductInfoClosure2x1(it)) }.orEmpty()
    }

    private fun <T : IapV4Verify> Protocol<T>.withAccount(): Protocol<T> = setParam(HiveKeys.KEY_market_id, IapV4Impl.selectedMarketId)
        .setParam(HiveKeys.KEY_appversion, Android.appVersion)
        .setParam(HiveKeys.KEY_vid, account.vid)
        .setParam(HiveKeys.KEY_uid, account.uid)
        .setParam(HiveKeys.KEY_vid_type, account.vidType)
        .setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
        .setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
        .setParam(HiveKeys.KEY_server_id, Configuration.serverId)

    internal suspend fun getRefundInfo(): RefundInfo.RefundInfoResponse =
        withContext(Dispatchers.IO) { Protocol { RefundInfo() }.withAccount().request().response }

    /** The refunds the connected market sells again, each still to be paid. */
    internal fun createSource(type: IAPV4.IAPV4Type?, response: RefundInfo.RefundInfoResponse): RepaymentDataSource? {
        if (type == null) return null
        return RepaymentDataSource().apply {
            for (i in 0 until response.refundList.length()) {
                val refund = response.refundList.getJSONObject(i)
                val product = products[refund.optString("market_pid")] ?: continue
                items.add(RepaymentItem(refund.optString("refund_idx"), product.marketPid, refund.optString("title"),
                    refund.optDouble("price", product.price), refund.optString("currency", product.currency)))
            }
        }
    }

    internal suspend fun iapV4voidPurchase(item: RepaymentItem): Pair<ResultAPI, IAPV4.IAPV4Receipt?> =
        suspendCancellableCoroutine { IAPV4.purchase(item.marketPid, "repayment:${item.refundIdx}", RepaymentIapV4voidPurchaseClosure2x1(it)) }

    /** The server checks the receipt against the refund; a verified one is repaid and finished. */
    internal suspend fun verifyRepayment(receipt: IAPV4.IAPV4Receipt, item: RepaymentItem) {
        val response = withContext(Dispatchers.IO) {
            Protocol { VerifyRepayment() }.withAccount()
                .setParam(HiveKeys.KEY_hiveiap_receipt, receipt.hiveiapReceipt)
                .setParam(HiveKeys.KEY_price, item.price)
                .setParam(HiveKeys.KEY_currency, item.currency)
                .setParam(HiveKeys.KEY_request_type, "repayment")
                .setParam(HiveKeys.KEY_receipt_level, 1)
                .setParam(HiveKeys.KEY_request_time_ms, System.currentTimeMillis())
                .setParam(HiveKeys.KEY_refund_idx, item.refundIdx)
                .request().response
        }
        LoggerImpl.d("[Repayment] verifyRepayment ${item.refundIdx}: ${response.iapV4VerifyResult} ${response.iapV4VerifyResultMsg}")
        if (response.isSuccess) {
            item.state = RepaymentState.Completed
            IAPV4.transactionFinish(item.marketPid, RepaymentIapV4voidTransactionFinishClosure())
        }
    }

    /** Purchases of a refund still owned on the market (bought, not yet verified) are verified now. */
    internal suspend fun restoreRepayment() {
        val receipts = suspendCancellableCoroutine<ArrayList<IAPV4.IAPV4Receipt>?> { IAPV4.restore(RepaymentIapV4voidRestoreClosure2x1(it)) } ?: return
        for (receipt in receipts) {
            dataSource.items.firstOrNull { it.state == RepaymentState.Require && it.marketPid == receipt.product.marketPid }
                ?.let { verifyRepayment(receipt, it) }
        }
    }
}

/** The refunds on the screen. */
internal class RepaymentDataSource {
    val items = mutableListOf<RepaymentItem>()

    val isRepaid: Boolean get() = items.all { it.state == RepaymentState.Completed }

    /** Takes the server's current refunds, keeping what is known here of each one's state. */
    fun mergeTo(source: RepaymentDataSource) {
        val known = items.associateBy { it.refundIdx }
        items.clear()
        items.addAll(source.items.map { item -> item.also { it.state = known[it.refundIdx]?.state ?: it.state } })
    }
}
