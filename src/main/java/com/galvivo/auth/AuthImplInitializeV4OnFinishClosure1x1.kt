/*
 * Handles the agreement response in the V4 initialize path like the V1 path, but without logging.
 * processAgreement turns the response into a code, and that code chooses show, skip or error
 * handling. A prebuilt after-agreement listener is registered with AuthImpl before the choice.
 */
package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetAgreement

internal class AuthImplInitializeV4OnFinishClosure1x1 : AuthImpl.GetAgreementListener {
    /**
     * The request's resultCode is ignored; only the response data is used.
     */
    override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        AuthImpl.processAgreement(responseGetAgreementData, object : AuthImpl.ProcessAgreementListener {
            override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean) {
                val afterAgreeListener: AuthImpl.AfterAgreementListener = AuthImplInitializeV4OnFinishOnFinishOnFinishAfterAgreeListenerClosure1x1x1x1()

                // Stored before the when, so it is in place whichever branch runs.
                AuthImpl.setInternalAfterAgreementListener(afterAgreeListener)

                // 0: show agreement, 1: skip showing it, 2: nothing to do
                when (resultCode) {
                    0 -> {
                        AuthImpl.needAgreementShowing(responseGetAgreementData)
                    }

                    1 -> {
                        // needToSave matters only here; the other branches do not receive it.
                        AuthImpl.ignoreAgreementShowing(responseGetAgreementData, needToSave, afterAgreeListener)
                    }

                    2 -> {
                        AuthImpl.processGetAgreementResponseError(afterAgreeListener)
                    }
                }
            }
        })
    }
}
