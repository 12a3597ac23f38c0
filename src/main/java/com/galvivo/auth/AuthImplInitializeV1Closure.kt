/*
 * Runs the agreement step once initialization reports back. It requests the agreement data, passes
 * the response to processAgreement, and branches on the code that processing returns. Before
 * branching it registers an after-agreement listener with AuthImpl. When that listener is called,
 * it forwards the agreement success flag to onAgreementUIFinish. Code 0 shows the agreement. Code
 * 1 skips showing it and passes needToSave along. Code 2 goes to the response-error handler. Any
 * other code does nothing.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement

internal class AuthImplInitializeV1Closure : AuthImpl.AuthInitListener {
    override fun onFinish(resultCode: Int) {
        LoggerImpl.i(Auth.TAG, "initializeV1, initialize listener onFinish")


        // The resultCode from initialization is never checked, so the agreement request is sent
        // whatever initialization reported.
        AuthImpl.requestGetAgreement(object : AuthImpl.GetAgreementListener {
            // This resultCode is also ignored; the response goes to processAgreement as is.
            override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse) {
                LoggerImpl.i(Auth.TAG, "initializeV1, requestGetAgreement listener onFinish")
                AuthImpl.processAgreement(responseGetAgreementData, object : AuthImpl.ProcessAgreementListener {
                    override fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean) {
                        LoggerImpl.i(Auth.TAG, "initializeV1, processAgreement listener onFinish")
                        val afterAgreeListener = object : AuthImpl.AfterAgreementListener {
                            override fun onFinish(resultCode: Int, isAgreementSuccess: Boolean) {
                                LoggerImpl.i(Auth.TAG, "initializeV1, afterAgreeListener listener onFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")
                                AuthImpl.onAgreementUIFinish(isAgreementSuccess, AuthImplInitializeV1OnFinishOnFinishOnFinishAfterAgreeListenerOnFinishClosure1x1x1x1x1())
                            }

                        }

                        // Registration happens before the when, so the listener is already stored
                        // whichever branch runs, including branch 0, which is not handed it
                        // directly.
                        AuthImpl.setInternalAfterAgreementListener(afterAgreeListener)

                        // A code outside 0 to 2 matches no branch, so the listener stays
                        // registered but this callback does nothing more with it.
                        when (resultCode) {
                            0 -> {
                                LoggerImpl.i(Auth.TAG, "initializeV1 processAgreement PROCESS_AGREEMENT_SHOW_AGREEMENT")
                                AuthImpl.needAgreementShowing(responseGetAgreementData)
                            }

                            1 -> {
                                LoggerImpl.i(Auth.TAG, "initializeV1 processAgreement PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT")
                                AuthImpl.ignoreAgreementShowing(responseGetAgreementData, needToSave, afterAgreeListener)
                            }

                            2 -> {
                                LoggerImpl.i(Auth.TAG, "initializeV1 processAgreement PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING")
                                AuthImpl.processGetAgreementResponseError(afterAgreeListener)
                            }
                        }
                    }
                })
            }
        })
    }
}
