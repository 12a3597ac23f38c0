/*
 * Hosts the terms web view in a UI activity: onCreate shows the page at reviewUrl with a
 * TermsWebViewListener, back presses go to the view, and onDestroy dismisses it unless
 * isCalledFinish is set.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.authv4.webviewflow.AuthV4TermsView
import com.galvivo.ui.OnActivityLifecycle

class AuthImplShowTermsClosure(
  private val reviewUrl: String,
  private val listener: Auth.AuthShowTermsListener,
  private val apiName: String,
) : OnActivityLifecycle() {
  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    super.onCreate(activity, savedInstanceState)
    authV4TermsView = AuthV4TermsView(activity, reviewUrl, TermsWebViewListener(listener, activity, apiName))
    authV4TermsView.show()
  }

  override fun onBackPressed(): Boolean {
    return authV4TermsView.onBackPressed()
  }

  override fun onDestroy(activity: Activity) {
    if (!isCalledFinish) {
      authV4TermsView.dismiss()
    }
    // isInProgressTerms is cleared on every destroy, whichever way the activity ended.
    AuthImpl.isInProgressTerms = false
    super.onDestroy(activity)
  }

  lateinit var authV4TermsView: AuthV4TermsView
}
