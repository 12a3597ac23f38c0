package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * API 호출이 완료되면 호출하는 listener 를 감싸줌
 * inProgress 제거
 * api call logging
 * calling listener on main thread
 */
class AuthImplInitializeClosure5 internal constructor(
    private val apiName: String,
    private val initializeListener: Auth.AuthInitializeListener?
) : Auth.AuthInitializeListener {
    /**
     * The in-progress flags are cleared immediately on the calling thread, not in the posted
     * block, so a new initialize can start even before the listener runs.
     */
    override fun onAuthInitialize(result: ResultAPI, authInitResult: Auth.AuthInitResult?) {
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false
        val mainLooper = Handler(Looper.getMainLooper())
        mainLooper.post { // UI Thread
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, result.toString())
            // The listener is optional. With null, only the log line is written.
            initializeListener?.onAuthInitialize(result, authInitResult)
        }
    }
}
