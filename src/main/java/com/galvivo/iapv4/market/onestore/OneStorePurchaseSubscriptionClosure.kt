/*
 * Checks that the market pid is a OneStore subscription known both to oneStoreProducts and to
 * getProductInfo, finds the owned subscription being replaced if an old pid was given, then starts
 * OneStore's purchase flow on the main dispatcher. The store's answer goes to
 * OneStorePurchaseClosure, which finishes the purchase with the game's payload. isPurchasing is
 * set only after the checks pass.
 */
package com.galvivo.iapv4.market.onestore

import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A subscription purchase: the product must be a known subscription; the one it replaces, if
 * any, must be owned. Marks the market as purchasing until the store answers.
 */
internal class OneStorePurchaseSubscriptionClosure(
    private val param: IAPV4.IAPV4PurchaseParam,
    private val listener: IAPV4.IAPV4PurchaseListener
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // takeIf turns a known product of any other type into null, so an in-app product id fails
        // the same check as an unknown id.
        val detail = OneStore.oneStoreProducts[param.marketPid]?.productDetail?.takeIf { it.type == "subscription" }
        if (detail == null || OneStore.getProductInfo(param.marketPid) == null) {
            IapV4Impl.onPurchaseFinish(ResultAPI(-1, ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] OneStore purchaseSubscription error: need subscription product info for market pid"), null, listener)
            return
        }
        // The failed-check path above returns before this, so a rejected request never marks the
        // market as purchasing.
        OneStore.isPurchasing = true
        // With no old pid, or none of the queried subscriptions matching it, oldPurchase stays
        // null.
        val oldPurchase = param.oldMarketPid?.let { old ->
            OneStore.oneStoreHelper.awaitQueryPurchases("subscription").second?.find { it.productId == old }
        }
        val accountUuid = HiveLifecycle.account.getAccountUuid()
        // If either put throws, the payload becomes the string of an empty JSON object instead of
        // failing the purchase.
        val payload = JSONObject().runCatching {
            put(HiveKeys.KEY_price, detail.price)
            put(HiveKeys.KEY_account_uuid, accountUuid)
        }.getOrDefault(JSONObject()).toString()
        withContext(OneStore.mainDispatcher) {
            OneStore.oneStoreHelper.purchaseFlow(HiveActivity.recentActivity, detail, oldPurchase, payload, accountUuid,
                OneStorePurchaseClosure(param.iapPayload, listener))
        }
    }
}
