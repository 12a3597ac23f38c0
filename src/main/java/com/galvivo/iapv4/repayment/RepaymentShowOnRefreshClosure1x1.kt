/*
 * Refresh step as a suspending block. It fetches refund info and, only if that call succeeded,
 * merges a newly built source into the data source, restores pending receipts and refreshes the
 * UI.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.IAPV4
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope

internal class RepaymentShowOnRefreshClosure1x1(
    private val repayment: Repayment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        LoggerImpl.d("[Repayment] onRefresh")

        // When the refund request fails, nothing else runs and the UI is not refreshed.
        repayment.getRefundInfo()
            .takeIf { it.isSuccess }
            ?.let { response ->
                repayment.createSource(IAPV4.getSelectedMarket(), response)?.let { source ->
                    repayment.dataSource.mergeTo(source)
                }
                // Runs even when createSource returned null and the merge was skipped.
                repayment.restoreRepayment()
                repayment.repaymentUi.refresh()
            }
    }
}
