package com.galvivo.auth

import com.galvivo.authv4.AgreementLifecycle
import com.galvivo.authv4.AuthV4Impl

/** The V1 agreement shown in the V4 style; the agreed terms go back to AuthImpl. */
internal class AuthImplProcessAgreementShowingClosure(agreements: ArrayList<AuthV4Impl.Agreement>) : AgreementLifecycle(agreements, null) {
    override fun onAgreementResult(agreements: ArrayList<AuthV4Impl.Agreement>) = AuthImpl.onAgreementUiResult(agreements)
}
