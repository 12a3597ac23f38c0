/*
 * Bridges the product-info callback into a suspended coroutine. When the listener fires, it logs
 * the result and turns the product list into a map keyed by market pid. It then resumes the
 * waiting continuation with that map, or with null when no list arrived.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 제품 정보 요청 결과 리스너
 */
class RepaymentIapV4getProductInfoClosure2x1 internal constructor(
    private val cont: CancellableContinuation<HashMap<String, IAPV4.IAPV4Product>?>
) : IAPV4.IAPV4ProductInfoListener {

    override fun onIAPV4ProductInfo(
        result: ResultAPI,
        iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?,
        balance: Int
    ) {
        LoggerImpl.d("[Repayment] iapV4getProductInfo result: $result")
        val productMap = iapV4ProductList?.toProductMap()
        // Resumes only while the continuation is still active, so a cancelled or already resumed
        // continuation is left alone.
        if (cont.isActive) {
            cont.resume(productMap)
        }
    }
}

// Products keyed by their market pid
private fun List<IAPV4.IAPV4Product>.toProductMap(): HashMap<String, IAPV4.IAPV4Product> =
    associateBy { it.marketPid }.let {
        // If two products share a market pid, associateBy keeps the last one.
        val map = HashMap<String, IAPV4.IAPV4Product>()
        map.putAll(it)
        map
    }
