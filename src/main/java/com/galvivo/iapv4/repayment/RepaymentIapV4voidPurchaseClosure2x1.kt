/*
 * Bridges the purchase callback into a suspended coroutine by resuming with the result and the
 * receipt as a pair.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlin.Pair
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 구매 결과 리스너
 */
class RepaymentIapV4voidPurchaseClosure2x1 internal constructor(
    private val cont: CancellableContinuation<Pair<ResultAPI, IAPV4.IAPV4Receipt?>>
) : IAPV4.IAPV4PurchaseListener {

    override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
        LoggerImpl.d("[Repayment] iapV4voidPurchase result: $result")
        if (cont.isActive) {
            // Both values are passed on, so the caller can branch on the error code even when the
            // receipt is null.
            cont.resume(result to iapV4Receipt)
        }
    }
}
