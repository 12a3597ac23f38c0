package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.galvivo.base.Property
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.Resource

/**
 * The V1 agreement screen: the terms page, then the SMS terms page when there is one. Agreeing
 * keeps the version (and the SMS consent) and lets initialization go on; leaving refuses.
 */
class UserAgreeDialog : Activity() {
    private val urls = ArrayList<String>()
    private lateinit var webView: HiveWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listOf("url", "agreement_ex_url").mapNotNullTo(urls) { intent.getStringExtra(it)?.takeIf(String::isNotBlank) }
        webView = HiveWebView(this)
        val agree = Button(this).apply {
            text = Resource.getString(this@UserAgreeDialog, "hive_useragree_dialog_agree")
            setOnClickListener { onAgree() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(agree)
        })
        showNext()
    }

    private fun showNext() {
        if (urls.isEmpty()) return onFinish(true)
        webView.loadUrl(urls.removeAt(0))
    }

    private fun onAgree() {
        // The SMS terms page is the second one; agreeing to it is the SMS consent.
        if (urls.isEmpty() && !intent.getStringExtra("agreement_ex_url").isNullOrBlank()) {
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "1")
        }
        showNext()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onFinish(false)

    private fun onFinish(isAgreed: Boolean) {
        if (isAgreed) {
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, intent.getIntExtra("agreement_version", 0).toString())
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
            Property.INSTANCE.writeProperties()
        }
        finish()
        AuthImpl.getInternalAfterAgreementListener()?.onFinish(AuthImpl.USER_AGREE_SUCCESS, isAgreed)
    }
}
