package com.galvivo.iapv4.market.onestore

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.IAPV4

/** The store's answer to a purchase flow, finished with the game's payload. */
internal class OneStorePurchaseClosure(
    private val iapPayload: String?,
    private val listener: IAPV4.IAPV4PurchaseListener
) : (IapResult, PurchaseData?) -> Unit {
    override fun invoke(result: IapResult, purchase: PurchaseData?) {
        OneStore.finishPurchase(result, purchase, iapPayload, listener)
    }
}
