/*
 * Bridges the market-info callback into a suspended coroutine: it logs the result and resumes the
 * waiter with the market type list, which may be null.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 유저 마켓 정보 요청 결과 리스너
 */
class RepaymentIapV4marketConnectClosure2x1 internal constructor(
    private val cont: CancellableContinuation<ArrayList<IAPV4.IAPV4Type>?>
) : IAPV4.IAPV4MarketInfoListener {

    override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?) {
        LoggerImpl.d("[Repayment] iapV4marketConnect result: $result")
        // An inactive continuation is not resumed again.
        if (cont.isActive) {
            cont.resume(iapV4TypeList)
        }
    }
}
