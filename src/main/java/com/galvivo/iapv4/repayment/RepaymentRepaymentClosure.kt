/*
 * Runs the repayment of one item as a suspending block: it purchases the item, acts on the outcome
 * and then refreshes the UI.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import kotlinx.coroutines.CoroutineScope

internal class RepaymentRepaymentClosure(
    private val item: RepaymentItem,
    private val repayment: Repayment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Items not in the Require state are not bought; only the UI is refreshed.
        if (item.state != RepaymentState.Require) {
            repayment.repaymentUi.refresh()
            return
        }

        repayment.iapV4voidPurchase(item)
            .also { (result, receipt) ->
                if (result.isSuccess) {
                    // A successful purchase without a receipt skips verification, but the UI is
                    // still refreshed.
                    if (receipt != null) {
                        repayment.verifyRepayment(receipt, item)
                    }
                } else if (result.errorCode == -10) {
                    // purchase failed with -10: restore pending receipts instead
                    repayment.restoreRepayment()
                }
                // Runs after every purchase outcome, including failures with other error codes.
                repayment.repaymentUi.refresh()
            }
    }
}
