/*
 * Shows the sign-out dialog in a UI activity after a blank login selection.
 * SelectLoginCanceledListener reports the cancel, and no reference to the dialog is kept.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

class SelectLoginLogoutLifecycle(
  private val apiName: String,
  private val listener: Auth.AuthLoginListener,
) : OnActivityLifecycle() {
  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    SocialDialog.logoutHive(activity, SelectLoginCanceledListener(apiName, listener, activity)).show()
  }
}
