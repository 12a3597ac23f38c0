/*
 * Listener for transaction-finish results that only logs the result; marketPid is ignored and no
 * coroutine waits here.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

class RepaymentIapV4voidTransactionFinishClosure internal constructor() : IAPV4.IAPV4TransactionFinishListener {
    override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
        LoggerImpl.d("[Repayment] iapV4voidTransactionFinish result: $result")
    }
}
