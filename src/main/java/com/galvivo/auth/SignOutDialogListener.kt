/*
 * Completes a sign-out when the dialog closes, ignoring its result and data. It clears the current
 * account, sets the login type to ACCOUNT, reports success with code 0 through onLogoutFinish and
 * finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

class SignOutDialogListener(private val apiName: String, private val listener: Auth.AuthLogoutListener, private val activity: Activity) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        AuthImpl.currentAccount = null
        AuthImpl.loginType = Auth.LoginType.ACCOUNT
        val rst = ResultAPI(0, ResultAPI.Code.Success, "[signOut] success")
        AuthImpl.onLogoutFinish(rst, apiName, listener)
        activity.finish()
    }
}
