package com.galvivo.authv4.realnameverification.ui.model

import android.os.Bundle

/** What a real-name verification screen reports: its button (with what was typed), cancel and close. */
interface OnBaseButtonListener {
    fun onActive(data: Bundle? = null)
    fun onCancel()
    fun onClose()
}

/** The name check (A1): also the customer-support link. */
interface OnNameVerificationListener : OnBaseButtonListener {
    fun onContactCustomerSupport()
}

/** The phone check (B1): also sending the SMS code and checking it. */
interface OnPhoneNoVerificationListener : OnBaseButtonListener {
    fun onContactCustomerSupport()
    fun onSendSms(phoneNo: String)
    fun onSendVerify(authCode: String)
}
