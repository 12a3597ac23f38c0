package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetAgreement

/** Hands the agreement answer on: 0 when the request went through, -1 when it did not. */
internal class AuthImplRequestGetAgreementClosure(private val listener: AuthImpl.GetAgreementListener) : (GetAgreement) -> Unit {
    override fun invoke(getAgreement: GetAgreement) {
        listener.onFinish(if (getAgreement.response.result.isSuccess) 0 else -1, getAgreement.response)
    }
}
