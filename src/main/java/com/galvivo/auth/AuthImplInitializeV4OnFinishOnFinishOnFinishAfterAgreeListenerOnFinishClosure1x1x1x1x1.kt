/*
 * After the agreement UI closes, code 0 starts pgsLoginProc and code 1 requests promotion info.
 */
package com.galvivo.auth

internal class AuthImplInitializeV4OnFinishOnFinishOnFinishAfterAgreeListenerOnFinishClosure1x1x1x1x1 : AuthImpl.AgreementUIFinishListener {
    override fun onFinish(resultCode: Int) {
        when (resultCode) {
            0 -> AuthImpl.pgsLoginProc()
            1 -> AuthImpl.requestPromotionDownloadInfo()
        }
    }
}
