/*
 * Wraps a plain callback as a suspending scope block that just calls it when invoked, ignoring the
 * scope.
 */
package com.galvivo.iapv4.repayment

import kotlinx.coroutines.CoroutineScope

internal class RepaymentClosure1x5x1(
    private val callback: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        callback()
    }
}
