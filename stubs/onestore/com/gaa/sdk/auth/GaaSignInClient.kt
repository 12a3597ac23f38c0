// Stand-in for OneStore's sign-in client (com.gaa.sdk.auth), which no registry here serves: a
// sign-in service is not rebuilt. Its sign-in screen signs no one in; a test signs the store's user
// in through PurchaseClient.Store.
package com.gaa.sdk.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper

class SignInResult(val code: Int, val message: String)

fun interface OnAuthListener { fun onResponse(result: SignInResult) }

class GaaSignInClient private constructor() {
    fun launchSignInFlow(activity: Activity, listener: OnAuthListener) {
        Handler(Looper.getMainLooper()).post { listener.onResponse(SignInResult(1, "the user did not sign in")) }
    }

    companion object {
        @JvmStatic
        fun getClient(activity: Activity) = GaaSignInClient()
    }
}
