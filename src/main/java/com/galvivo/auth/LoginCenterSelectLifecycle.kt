/*
 * Hosts the login selection dialog in a UI activity, opening it with the select URL and the posted
 * JSON body. LoginCenterSelectListener handles the choice. No back handling is overridden, and
 * onDestroy dismisses the dialog unless isCalledFinish is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.ui.OnActivityLifecycle

class LoginCenterSelectLifecycle(
  private val url: String,
  private val postData: String,
  private val listener: Auth.AuthLoginListener,
  private val apiName: String,
) : OnActivityLifecycle() {
  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    dialog =
      LoginCenterSelectDialog(
        activity, url, postData, LoginCenterSelectListener(listener, apiName, activity))
    dialog.show()
  }

  override fun onDestroy(activity: Activity) {
    if (!isCalledFinish) {
      dialog.dismiss()
    }
    super.onDestroy(activity)
  }

  lateinit var dialog: LoginCenterSelectDialog
}
