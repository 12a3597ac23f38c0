/*
 * Handles the profile lookup that starts login selection. The first profile's identifier becomes
 * the official account's userid, and both account maps are packed with the app id into a JSON
 * body. A UI activity then shows the selection page at the last stored select-account URL. If the
 * body cannot be built or no URL is stored, the in-progress flag is cleared and the login ends
 * through onLoginFinish with an error.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject

class AuthImplShowLoginSelectionClosure(
  private val currentVidData: Map<String, Any?>?,
  private val usedVidData: Map<String, Any?>?,
  private val apiName: String,
  private val listener: Auth.AuthLoginListener,
) : SocialHive.ProfileListener {
  override fun onProfile(
    hiveProfileResult: ResultAPI,
    profileList: java.util.ArrayList<SocialHive.ProfileHive>,
  ) {
    if (hiveProfileResult.isFailure) {
      // the failure result is built but not reported
      val rst = ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorShowLoginSelection, "")
    }
    var mappingId: String? = null
    // With a null or empty list, mappingId stays null, and org.json's put with a null value
    // removes the key, so the official account has no userid entry.
    if (profileList != null && 0 < profileList.size) {
      mappingId = profileList[0].identifier
    }
    val jsonPostData = JSONObject()
    try {
      // Any exception in this block, including a failed cast of a converted map, is caught below
      // and reported as AuthJsonException with code -1.
      val guestAccount = Android.mapToJSON(currentVidData) as JSONObject
      val officialAccount = Android.mapToJSON(usedVidData) as JSONObject
      officialAccount.put("userid", mappingId)
      jsonPostData.put("ui_ver", 1)
      jsonPostData.put("appid", ConfigurationImpl.appId)
      jsonPostData.put("guest_account", guestAccount)
      jsonPostData.put("official_account", officialAccount)
    } catch (error: Exception) {
      // Each error path clears isLoginInProgress before reporting and returns, so no selection UI
      // is launched.
      AuthImpl.isLoginInProgress = false
      val emsg = "[selectLogin] invalid post data"
      LoggerImpl.w(Auth.TAG, emsg)
      val rst = ResultAPI(-1, ResultAPI.Code.AuthJsonException, emsg)
      AuthImpl.onLoginFinish(rst, Auth.LoginType.ACCOUNT, null, null, apiName, listener)
      return
    }
    val postData = jsonPostData.toString()
    val URL = AuthImpl.recentSelectAccountUrl
    if (null == URL) {
      AuthImpl.isLoginInProgress = false
      val emptyUrl = "[selectLogin] select web url is empty. Please try login first"
      LoggerImpl.w(Auth.TAG, emptyUrl)
      val rst1 = ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, emptyUrl)
      AuthImpl.onLoginFinish(rst1, Auth.LoginType.ACCOUNT, null, null, apiName, listener)
      return
    }

    // show login selection ui
    HiveUiActivity.launch(
      HiveActivity.recentActivity,
      LoginCenterSelectLifecycle(URL, postData, listener, apiName))
  }
}
