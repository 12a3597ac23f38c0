/*
 * Bridges the restore callback into a suspended coroutine, logging the result and resuming with
 * the restored receipt list, which may be null.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 복원요청 결과 처리 리스너
 */
class RepaymentIapV4voidRestoreClosure2x1 internal constructor(
    private val cont: CancellableContinuation<ArrayList<IAPV4.IAPV4Receipt>?>
) : IAPV4.IAPV4RestoreListener {

    override fun onIAPV4Restore(result: ResultAPI, iapv4ReceiptList: ArrayList<IAPV4.IAPV4Receipt>?) {
        LoggerImpl.d("[Repayment] iapV4voidRestore result: $result")
        // A continuation that is no longer active is not resumed.
        if (cont.isActive) {
            cont.resume(iapv4ReceiptList)
        }
    }
}
