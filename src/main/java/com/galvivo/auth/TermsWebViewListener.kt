/*
 * Turns the terms web view outcome into a callback. Any finish, whatever the selection, reports a
 * default ResultAPI, while a load error reports AuthV4WebviewDialogError with code -5 and the
 * error details. Both paths finish the hosting activity.
 */
package com.galvivo.auth

import android.app.Activity
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl

class TermsWebViewListener(
  private val listener: Auth.AuthShowTermsListener,
  private val activity: Activity,
  private val apiName: String,
) : AuthV4WebView.AuthV4WebViewListener {
  override fun onWebViewFinish(select: String?) {
    val msg = "[showTerms] webView finish: $select"
    LoggerImpl.d(Auth.TAG, msg)
    val rst = ResultAPI()
    listener.onAuthShowTerms(rst)
    activity.finish()
  }

  override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
    val err =
      "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
    LoggerImpl.dL(Auth.TAG, err)
    // This message stops at the label failingURL, so the URL value itself goes only to the dL log.
    LoggerImpl.dR(
      Auth.TAG,
      "[showTerms] webView Error : errorCode : $errorCode decsription : $description failingURL")
    val rst = ResultAPI(-5, ResultAPI.Code.AuthV4WebviewDialogError, err)
    // Only the error path writes an API callback log before notifying the listener.
    LoggerImpl.apiCallbackLog(Auth.TAG, apiName, rst.toString())
    listener.onAuthShowTerms(rst)
    activity.finish()
  }
}
