package com.galvivo.core.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import com.galvivo.core.putCI
import org.json.JSONObject

/**
 * The SDK's web view.
 */
open class HiveWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    /**
     * Posts to the URL; a JSON body gets the fields every request of the SDK carries (putCI).
     */
    fun postUrlCI(url: String, post: ByteArray?) {
        val body = post?.let { bytes ->
            runCatching { JSONObject(String(bytes, Charsets.UTF_8)).putCI().toString().toByteArray(Charsets.UTF_8) }.getOrDefault(bytes)
        } ?: JSONObject().putCI().toString().toByteArray(Charsets.UTF_8)
        postUrl(url, body)
    }
}
