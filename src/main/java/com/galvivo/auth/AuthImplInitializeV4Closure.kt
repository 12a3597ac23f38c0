package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.logger.LoggerImpl

/** Runs once initializeV4's initialization finishes: the agreement is fetched, then processed. */
internal class AuthImplInitializeV4Closure : AuthImpl.AuthInitListener {
    override fun onFinish(resultCode: Int) {
        LoggerImpl.i(Auth.TAG, "initializeV4, initialize listener onFinish")
        AuthImpl.requestGetAgreement(AuthImplInitializeV4OnFinishClosure1x1())
    }
}
