package com.galvivo.authv4

import android.app.Activity
import android.view.View

/**
 * The customer center page (inquiry, or the chatbot) at the url the game was given. The page
 * closes itself by leaving http(s), and leaving the screen (back) closes it too; without a url the
 * screen closes at once as not found.
 */
internal class Inquiry {
    interface CloseListener {
        fun onClose(isHiveListFinish: Boolean, errorCode: Int)
    }

    var isOnlyInquiry = false
    var isOnlyChatbot = false
    var additionalInfo: String? = null
    var peppermintUrl: String? = null
    var closeListener: CloseListener? = null

    fun show(activity: Activity?): View? {
        val url = peppermintUrl
        if (activity == null || url.isNullOrBlank()) {
            closeListener?.onClose(false, ProvisionError.ERROR_INQUIRY_PEPPERMING_NOT_FOUND.code)
            return null
        }
        return SelfClosingPage(activity) { closeListener?.onClose(true, 0) }.apply {
            loadUrl(additionalInfo?.let { "$url${if ('?' in url) '&' else '?'}additional_info=$it" } ?: url)
        }
    }
}
