/*
 * Builds the provisioning call that fetches the game's setup metadata and wraps its answer. The
 * init block adds a fixed set of HiveKeys entries to the request body once, at construction,
 * through core's put extension. toCoreRequest sets the endpoint and then delegates to the base
 * class. toResponse lets the base class handle the reply first and only then stores the wrapped
 * response. The nested response class reads every field from the answer's data object each time it
 * is asked, not once.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The game's settings at setup (country, time zone, company, offline mode, web domains) and its maintenance notices.
 */
class MetadataInitInteraction : Provision() {
    /**
     * Every request made from this instance carries the same set of keys, since they are added
     * only here.
     */
    init {
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_app_version)
            it.put(HiveKeys.KEY_app_version_display)
            it.put(HiveKeys.KEY_os)
            it.put(HiveKeys.KEY_sdk_version)
            it.put(HiveKeys.KEY_country)
            it.put(HiveKeys.KEY_device_country)
            it.put(HiveKeys.KEY_os_version)
            it.put(HiveKeys.KEY_timestamp)
            it.put(HiveKeys.KEY_timezone_offset)
            it.put(HiveKeys.KEY_hive_certification_key)
            it.put(HiveKeys.KEY_game_language)
        }
    }

    /**
     * Only toResponse assigns this. Reading it before an answer has arrived throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: MetadataInitInteractionResponse
        private set

    override fun toCoreRequest(): Request {
        // The URL is set on coreRequest before super.toCoreRequest() runs, so whatever super
        // builds from coreRequest already has this endpoint.
        coreRequest.url = UrlManager.Provision.metadataInitInteraction
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // The base class processes the core response first, and only then is the typed wrapper
        // created from it.
        super.toResponse(coreResponse)
        response = MetadataInitInteractionResponse(coreResponse)
    }

    /** The settings are read from the data each time, so data kept for offline start applies too. */
    class MetadataInitInteractionResponse(coreResponse: Response) : ProvisionDataResponse(coreResponse) {
        /**
         * Falls back to an empty object when data is null, for example after a failed answer or
         * setData(null). The getters then return their opt defaults instead of throwing: "" for
         * text, 0, false, or null for objects and arrays.
         */
        private val json: JSONObject
            get() = getDataJSONObject() ?: JSONObject()

        val hiveCountry: String get() = json.optString("hive_country")
        val timezone: JSONObject? get() = json.optJSONObject("timezone")
        val whiteListDomains: JSONArray? get() = json.optJSONArray("white_list_domains")
        val minGooglePlayServices: Int get() = json.optInt("min_google_play_services")
        val googleLegacySupport: Boolean get() = json.optBoolean("google_legacy_support")
        val company: String get() = json.optString("company")
        val companyName: String get() = json.optString("company_name")
        val companyIndex: Int get() = json.optInt("company_index")
        val appindex: Int get() = json.optInt("appindex")
        val gameId: String get() = json.optString("game_id")
        /**
         * The flag arrives as text and goes through convertProvisionFlagResponse. A missing key
         * passes "" to it.
         */
        val isOfflineMode: Boolean get() = convertProvisionFlagResponse(json.optString("offline_mode"))
        val isCcuDeactivate: Boolean get() = convertProvisionFlagResponse(json.optString("ccu_deactivate"))
    }
}
