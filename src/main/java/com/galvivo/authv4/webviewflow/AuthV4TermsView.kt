package com.galvivo.authv4.webviewflow

import android.app.Activity

/** The terms of service page: the terms url in the SDK's web view, with the normal close button. */
class AuthV4TermsView(activity: Activity, url: String, listener: AuthV4WebViewListener) :
    AuthV4WebView(activity, url, onPostWebViewListener = listener)
