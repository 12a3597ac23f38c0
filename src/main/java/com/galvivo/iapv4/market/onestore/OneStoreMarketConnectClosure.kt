/*
 * Runs as a suspend block that connects the OneStore helper, refills OneStore's product cache from
 * the store, and reports the outcome on OneStore's main dispatcher.
 */
package com.galvivo.iapv4.market.onestore

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * Connects to the store and reads the details of the market's pids (consumable and subscription);
 * the market is connected once the store knows at least one of them.
 */
internal class OneStoreMarketConnectClosure(
    private val listener: IAPV4.IAPV4MarketInfoListener,
    private val iapv4TypeList: ArrayList<IAPV4.IAPV4Type>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val helper = OneStore.oneStoreHelper
        val connected = helper.awaitStartConnection()
        if (connected) {
            // Cleared only after a successful connection, so a failed connect leaves the old cache
            // in place with initialized false.
            OneStore.oneStoreProducts.clear()
            listOf("inapp" to OneStore.market.marketPidList, "subscription" to OneStore.market.marketSubscriptionPidList)
                .filter { it.second.isNotEmpty() }
                .forEach { (type, pids) ->
                    helper.queryProductDetails(pids, type)?.forEach { OneStore.oneStoreProducts[it.productId] = OneStoreProduct(it) }
                }
        }
        // Example: if the connection succeeds but the store returns no details for any pid, the
        // result is -5 with the no-product message.
        OneStore.initialized = connected && OneStore.oneStoreProducts.isNotEmpty()
        val result = if (OneStore.initialized) ResultAPI() else ResultAPI(
            -5, ResultAPI.Code.IAPV4FailMarketConnect,
            "[HiveIAP] OneStore marketConnect failed: " + if (connected) "no product of the market in the store" else "store not connected"
        )
        LoggerImpl.i("[HiveIAP] OneStore marketConnect: $result")
        // The listener always gets the type list it was built with, on success and on failure.
        withContext(OneStore.mainDispatcher) { listener.onIAPV4MarketInfo(result, iapv4TypeList) }
    }
}
