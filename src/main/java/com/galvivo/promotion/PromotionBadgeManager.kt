package com.galvivo.promotion

import com.galvivo.base.Property
import org.json.JSONObject

/**
 * When the player last opened each promotion content (keyed by content key, or by the news menu
 * id), kept in Property so the badge request can tell the server what the player has already seen.
 */
internal object PromotionBadgeManager {
    private const val KEY = "promotion.time_contents_requested"

    val timeContentsRequested: JSONObject
        get() = runCatching { JSONObject(Property.INSTANCE.getValue(KEY).orEmpty()) }.getOrDefault(JSONObject())

    fun contentsRequested(contentKey: String, typeWebView: String) {
        val requested = timeContentsRequested
        requested.put(contentKey, JSONObject().put("type_webview", typeWebView).put("time_requested", System.currentTimeMillis() / 1000))
        Property.INSTANCE.setValue(KEY, requested.toString())
        Property.INSTANCE.writeProperties()
    }
}
