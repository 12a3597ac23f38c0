package com.galvivo.auth

/** initializeV4's after-agreement step: the agreement UI's end goes on to the V4 finish closure. */
internal class AuthImplInitializeV4OnFinishOnFinishOnFinishAfterAgreeListenerClosure1x1x1x1 : AuthImpl.AfterAgreementListener {
    override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.onAgreementUIFinish(isAgreementSuccess, AuthImplInitializeV4OnFinishOnFinishOnFinishAfterAgreeListenerOnFinishClosure1x1x1x1x1())
    }
}
