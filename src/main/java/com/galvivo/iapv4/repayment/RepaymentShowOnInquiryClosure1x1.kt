/*
 * Error handler that only prints the throwable's stack trace.
 */
package com.galvivo.iapv4.repayment

internal object RepaymentShowOnInquiryClosure1x1 : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
