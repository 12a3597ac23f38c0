package com.galvivo.authv4

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.base.Property
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.OnActivityLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

/**
 * The terms screen: each agreement's page, one after another. A page is agreed when it opens a
 * link outside http(s) (the agreement's scheme, carrying the choices in its query); an agreement
 * with no page is agreed through its own scheme. The agreed terms are kept and setup goes on.
 */
internal open class AgreementLifecycle(
    private val agreements: ArrayList<AuthV4Impl.Agreement>,
    private val cont: CancellableContinuation<in Boolean>?,
) : OnActivityLifecycle() {
    private var index = 0
    private lateinit var activity: Activity
    private lateinit var webView: WebView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        this.activity = activity
        webView = HiveWebView(activity).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (request.url.scheme == "http" || request.url.scheme == "https") return false
                    onAgreed(request.url.toString())
                    return true
                }
            }
        }
        activity.setContentView(webView)
        showNext()
    }

    /** The terms have to be answered; back does not leave them. */
    override fun onBackPressed(): Boolean = true

    private fun showNext() {
        val agreement = agreements.getOrNull(index) ?: return finishAgreement()
        val url = agreement.url
        if (url.isNullOrBlank()) onAgreed(agreement.scheme ?: "") else webView.loadUrl(url)
    }

    private fun onAgreed(scheme: String) {
        val agreement = agreements[index++]
        val uri = Uri.parse(scheme)
        agreement.scheme = scheme
        agreement.parameter = runCatching { uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" } }.getOrNull()
        showNext()
    }

    private fun finishAgreement() {
        activity.finish()
        onAgreementResult(agreements)
    }

    protected open fun onAgreementResult(agreements: ArrayList<AuthV4Impl.Agreement>) {
        val agreed = JSONArray()
        agreements.forEach {
            agreed.put(JSONObject().put("type", it.type).put("version", it.version).put("group_code", it.groupCode).put("scheme", it.scheme))
        }
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, agreed.toString())
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()
        if (cont?.isActive == true) cont.resume(true)
    }
}
