/*
 * Handles the login selection page closing. A null or blank selection opens a new UI activity with
 * the sign-out dialog, while any other value goes to AuthImpl.requestUpdate. Either way, the
 * hosting activity is then finished.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.HiveUiActivity

class LoginCenterSelectListener(
  private val listener: Auth.AuthLoginListener,
  private val apiName: String,
  private val activity: Activity,
) : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {

  override fun onWebViewFinish(select: String?) {
    if (select.isNullOrBlank()) {
      val intent = Intent()
      if (!SocialHiveImpl.authDialogClear) {
        intent.putExtra("hive_ui_clear_background", true)
      }
      HiveUiActivity.launch(
        HiveActivity.recentActivity,
        intent,
        SelectLoginLogoutLifecycle(apiName, listener))
    } else {
      AuthImpl.requestUpdate(select, listener, apiName)
    }
    activity.finish()
  }
}
