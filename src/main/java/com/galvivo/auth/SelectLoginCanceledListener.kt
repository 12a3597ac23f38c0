/*
 * Reports a canceled login selection when the sign-out dialog closes, whatever its result. It logs
 * a warning, resets the login type to AUTO and clears the in-progress flag. It then ends the login
 * with AuthCanceled, code -6, as a GUEST login and finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

class SelectLoginCanceledListener(
  private val apiName: String,
  private val listener: Auth.AuthLoginListener,
  private val activity: Activity,
) : SocialHive.ShowHiveDialogDataListener {
  override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
    val msg = "[selectLogin] webView select error (canceled)"
    LoggerImpl.w(Auth.TAG, msg)
    AuthImpl.loginType = Auth.LoginType.AUTO
    AuthImpl.isLoginInProgress = false
    val rst = ResultAPI(-6, ResultAPI.Code.AuthCanceled, msg)
    AuthImpl.onLoginFinish(rst, Auth.LoginType.GUEST, null, null, apiName, listener)
    activity.finish()
  }
}
