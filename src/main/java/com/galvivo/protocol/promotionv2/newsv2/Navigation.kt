/*
 * Fetches PromotionV2 navigation data. Init lists the context keys for jsonBody. toCoreRequest
 * calls putCI, sets the URL, serializes the body into coreRequest and delegates to
 * ProtocolRequest. NavigationResponse keeps the raw errors array and result object from the reply
 * and counts the call as successful only when the server sent an empty errors array.
 */
package com.galvivo.protocol.promotionv2.newsv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

class Navigation : ProtocolRequest() {
    init {
        // Each call passes one HiveKeys entry to the core put extension on jsonBody, nineteen keys
        // in all.
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_game_language)
            it.put(HiveKeys.KEY_language)
            it.put(HiveKeys.KEY_hive_country)
            it.put(HiveKeys.KEY_device_country)
            it.put(HiveKeys.KEY_server_id)
            it.put(HiveKeys.KEY_analytics_id)
            it.put(HiveKeys.KEY_sdk_version)
            it.put(HiveKeys.KEY_app_version)
            it.put(HiveKeys.KEY_app_version_display)
            it.put(HiveKeys.KEY_age_gate_u13)
            it.put(HiveKeys.KEY_hive_theme)
            it.put(HiveKeys.KEY_timezone)
            it.put(HiveKeys.KEY_did)
            it.put(HiveKeys.KEY_vid)
            it.put(HiveKeys.KEY_vid_type)
            it.put(HiveKeys.KEY_player_token)
            it.put(HiveKeys.KEY_uid)
            it.put(HiveKeys.KEY_additionalinfo)
        }
    }

    lateinit var response: NavigationResponse
        private set

    override fun toCoreRequest(): Request {
        // putCI runs before serialization, so whatever it writes into jsonBody ends up in the
        // bytes sent.
        jsonBody.putCI()

        coreRequest.url = UrlManager.PromotionV2.navigation

        val json = jsonBody.toString()
        val bytes = json.toByteArray()
        coreRequest.body = bytes

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NavigationResponse(coreResponse)
    }

    class NavigationResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errors: JSONArray? = null
        var resultObject: JSONObject? = null

        init {
            // Parsing happens without checking coreResponse.isSuccess; optJSONArray and
            // optJSONObject return null for a missing or mistyped key, in which case the fields
            // simply stay null.
            val errors1 = contentJSONObject.optJSONArray("errors")
            if (errors1 != null) {
                errors = errors1
            }

            val result = contentJSONObject.optJSONObject("result")
            if (result != null) {
                resultObject = result
            }
        }

        /**
         * True only when an errors array is present and empty: {errors:[], result:{...}} gives
         * true, {errors:[{...}]} gives false, and a body with result but no errors key also gives
         * false.
         */
        override val isSuccess: Boolean get() {
            if (errors != null) {
                return errors!!.length() == 0
            }

            return false
        }
    }
}
