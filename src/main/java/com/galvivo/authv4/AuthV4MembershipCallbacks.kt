package com.galvivo.authv4

import com.galvivo.AuthV4

/** The membership session has come (or not): the inquiry opens. */
internal class InquiryMembershipCallback(private val fApiName: String, private val listener: AuthV4.AuthV4ShowInquiryListener) : () -> Unit {
    override fun invoke() = AuthV4Impl.internalShowInquiry(fApiName, listener)
}

/** The same for the player's own inquiries. */
internal class MyInquiryMembershipCallback(private val fApiName: String, private val listener: AuthV4.AuthV4ShowMyInquiryListener) : () -> Unit {
    override fun invoke() = AuthV4Impl.internalShowMyInquiry(fApiName, listener)
}

/** The same for the chatbot inquiry. */
internal class ChatbotMembershipCallback(
    private val fApiName: String,
    private val additionalInfo: String,
    private val listener: AuthV4.AuthV4ShowChatbotInquiryListener,
) : () -> Unit {
    override fun invoke() = AuthV4Impl.internalShowChatbotInquiry(fApiName, additionalInfo, listener)
}
