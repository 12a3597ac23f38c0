/*
 * Hosts the adult confirmation view in a UI activity: onCreate builds and shows it with a listener
 * holding apiName, listener and the activity, back presses go to the view, and onDestroy dismisses
 * it unless isCalledFinish is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.ui.OnActivityLifecycle

class AuthImplShowAdultConfirmClosure(
  private val apiName: String,
  private val listener: Auth.AuthAdultConfirmListener,
) : OnActivityLifecycle() {

  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    adultConfirmView =
      AdultConfirmView(activity, AuthImplShowAdultConfirmOnCreateClosure1x1(apiName, listener, activity))
    adultConfirmView.show()
  }

  override fun onBackPressed(): Boolean {
    return adultConfirmView.onBackPressed()
  }

  override fun onDestroy(activity: Activity) {
    if (!isCalledFinish) {
      adultConfirmView.dismiss()
    }
    super.onDestroy(activity)
  }

  /**
   * Assigned only in onCreate, so calling onBackPressed or onDestroy before that throws
   * UninitializedPropertyAccessException.
   */
  internal lateinit var adultConfirmView: AdultConfirmView
}
