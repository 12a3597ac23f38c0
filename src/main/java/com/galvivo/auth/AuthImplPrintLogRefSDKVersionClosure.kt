package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope

/** Logs the reference SDK version line, off the caller's thread. */
internal class AuthImplPrintLogRefSDKVersionClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        LoggerImpl.iL(Auth.TAG, "printLogRefSDKVersion")
    }
}
