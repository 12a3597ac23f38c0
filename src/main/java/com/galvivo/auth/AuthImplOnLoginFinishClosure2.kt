package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.ResultAPI

/** The refund user's login result, delivered once the repayment screen lets the game start. */
internal class AuthImplOnLoginFinishClosure2(
    private val loginType: Auth.LoginType?,
    private val listener: Auth.AuthLoginListener?,
) : () -> Unit {
    override fun invoke() {
        Handler(Looper.getMainLooper()).post {
            listener?.onAuthLogin(ResultAPI(), loginType, AuthImpl.currentAccount, null)
        }
    }
}
