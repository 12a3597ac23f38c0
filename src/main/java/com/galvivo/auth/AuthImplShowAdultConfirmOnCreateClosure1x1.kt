package com.galvivo.auth

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/** The adult confirmation's result: the screen closes and the game's listener gets the result. */
internal class AuthImplShowAdultConfirmOnCreateClosure1x1(
    private val apiName: String,
    private val listener: Auth.AuthAdultConfirmListener,
    private val activity: Activity,
) : Auth.AuthAdultConfirmListener {
    override fun onAuthAdultConfirm(result: ResultAPI) {
        activity.finish()
        LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$result")
        listener.onAuthAdultConfirm(result)
    }
}
