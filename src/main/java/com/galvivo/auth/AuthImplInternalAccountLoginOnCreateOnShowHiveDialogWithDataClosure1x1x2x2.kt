/*
 * Shows a Hive logout dialog when the hosting activity is created. Once that dialog reports back,
 * it ends an account login as failed because the session was invalid. The callback ignores the
 * dialog's result and data and resets AuthImpl's login state. It then reports error -9 with
 * AuthInvalidAccountSession through onLoginFinish and finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

import org.json.JSONObject

internal class AuthImplInternalAccountLoginOnCreateOnShowHiveDialogWithDataClosure1x1x2x2(
        private val login: Login,
        private val fApiName: String,
        private val listener: Auth.AuthLoginListener
) : OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        SocialDialog.logoutHive(activity, object : SocialHive.ShowHiveDialogDataListener {
            override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                // errno 10 labels the session "login center"; any other value, e.g. 3, gives
                // "invalid hive session".
                val tag = if (login.response.errno == 10) "login center" else "hive"
                val logMsg = "[Login] [internalAccountLogin] invalid $tag session : ${login.response.accountVid}"
                // The full message with accountVid goes to wL, while wR gets a shorter one without
                // it.
                LoggerImpl.wL(Auth.TAG, logMsg)
                LoggerImpl.wR(Auth.TAG, "[Login] [internalAccountLogin] invalid $tag")

                // Login type, account and progress flag are reset before onLoginFinish, so the
                // listener is called with the state already cleared.
                AuthImpl.loginType = Auth.LoginType.ACCOUNT
                AuthImpl.currentAccount = null
                AuthImpl.isLoginInProgress = false

                val errResult = ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, logMsg)
                // No account is passed, matching the cleared currentAccount.
                AuthImpl.onLoginFinish(errResult, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                activity.finish()
            }
        }).show()
    }
}
