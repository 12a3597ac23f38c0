package com.galvivo.iapv4.repayment.ui.model

/** A refunded purchase the player pays back: the server's refund index, its product and its state. */
class RepaymentItem(
    val refundIdx: String,
    val marketPid: String,
    val title: String,
    val price: Double,
    val currency: String,
    var state: RepaymentState = RepaymentState.Require
)

enum class RepaymentState {
    /** Still to be paid back. */
    Require,
    /** Paid back and verified by the server. */
    Completed
}
