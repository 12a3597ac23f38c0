/*
 * Hosts the sign-out confirmation dialog in a UI activity: onCreate shows SocialDialog.logoutHive
 * with a SignOutDialogListener, back presses go to the dialog, and onDestroy dismisses it unless
 * isCalledFinish is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

class AuthImplSignOutClosure1x1x1(
  private val apiName: String,
  private val listener: Auth.AuthLogoutListener,
) : OnActivityLifecycle() {
  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    socialDialog =
      SocialDialog.logoutHive(activity, SignOutDialogListener(apiName, listener, activity))
    socialDialog.show()
  }

  override fun onBackPressed(): Boolean {
    return socialDialog.onBackPressed()
  }

  override fun onDestroy(activity: Activity) {
    if (!isCalledFinish) {
      socialDialog.dismiss()
    }
    super.onDestroy(activity)
  }

  lateinit var socialDialog: SocialDialog
}
