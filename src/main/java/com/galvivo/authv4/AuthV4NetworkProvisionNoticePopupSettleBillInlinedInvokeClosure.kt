package com.galvivo.authv4

import com.galvivo.protocol.provision.NoticePopupSettleBill

/**
 * Factory for a fresh NoticePopupSettleBill request, built reflectively through its no-arg constructor.
 */
internal object AuthV4NetworkProvisionNoticePopupSettleBillInlinedInvokeClosure : () -> NoticePopupSettleBill {
    override fun invoke(): NoticePopupSettleBill = NoticePopupSettleBill::class.java.getDeclaredConstructor().newInstance()
}
