package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/** Ends a reset: once logged out, the SDK's state in memory goes back to its start. */
internal class AuthImplResetClosure : Auth.AuthLogoutListener {
    override fun onAuthLogout(result: ResultAPI) {
        LoggerImpl.i(Auth.TAG, "[reset] logout : $result")
        AuthImpl.memoryReset()
    }
}
