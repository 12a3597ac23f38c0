/*
 * Handles the agreement UI's finish code during initializeV1. Code 0 builds an AuthInitResult from
 * the stored DID and completes initialization. When AuthImpl.showsNoticePopup is set it first runs
 * checkMaintenance with the popup enabled, and a failed maintenance result becomes
 * onInitializeFail. Code 1 requests promotion download info instead.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl

/**
 * 약관 UI 종료시 호출
 * 0 이면 점검 여부 확인 후 초기화 성공 처리
 * 1 이면 프로모션 정보 요청
 *
 */
class AuthImplInitializeV1OnFinishOnFinishOnFinishAfterAgreeListenerOnFinishClosure1x1x1x1x1 internal constructor() :
    AuthImpl.AgreementUIFinishListener {
    override fun onFinish(resultCode: Int) {
        LoggerImpl.i(Auth.TAG, "initializeV1, onAgreementUIFinish listener onFinish")
        when (resultCode) {
            0 -> {
                val did = Property.INSTANCE.getValue(AuthKeys.DID)
                // The result is built before the maintenance call, so the asynchronous callback
                // reports the same DID.
                val authInitResult: Auth.AuthInitResult = Auth.AuthInitResult(did)

                LoggerImpl.i(Auth.TAG, "initializeV1, call checkMaintenance")
                if (AuthImpl.showsNoticePopup) {
                    AuthImpl.checkMaintenance(
                        true,
                        object : Auth.AuthMaintenanceListener {
                            override fun onAuthMaintenance(
                                result: ResultAPI,
                                authMaintenanceInfo: Auth.AuthMaintenanceInfo?
                            ) {
                                if (result.isSuccess) {
                                    LoggerImpl.i(Auth.TAG, "initializeV1, onAuthMaintenance success")
                                    AuthImpl.onInitializeSuccess(authInitResult, true)
                                } else {
                                    LoggerImpl.i(Auth.TAG, "initializeV1, onAuthMaintenance failure")
                                    AuthImpl.onInitializeFail(result)
                                }
                            }
                        })
                } else {
                    // With popups disabled, the maintenance check is skipped and initialization
                    // succeeds directly.
                    AuthImpl.onInitializeSuccess(authInitResult, true)
                }
            }
            // Any other result code matches no branch, so only the log line runs.
            1 -> AuthImpl.requestPromotionDownloadInfo()
        }
    }
}
