/*
 * Sends set-info data through the Provision group. Init adds identity, locale, player, server, SDK
 * and certification keys, plus agreement, device and download entries, to jsonBody. toCoreRequest
 * sets the addSetInfo URL and delegates to Provision. toResponse stores a plain ProvisionResponse
 * subtype once the base has run.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class AddSetInfo : Provision() {
    init {
        // Each key is handed to the core put extension on jsonBody.
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_country)
            it.put(HiveKeys.KEY_language)
            it.put(HiveKeys.KEY_game_language)
            it.put(HiveKeys.KEY_did)
            it.put(HiveKeys.KEY_hive_country)
            it.put(HiveKeys.KEY_player_id)
            it.put(HiveKeys.KEY_server_id)
            it.put(HiveKeys.KEY_sdk_version)
            it.put(HiveKeys.KEY_agreement)
            it.put(HiveKeys.KEY_device)
            it.put(HiveKeys.KEY_download)
            it.put(HiveKeys.KEY_hive_certification_key)
        }
    }

    lateinit var response: AddSetInfoResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addSetInfo
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddSetInfoResponse(coreResponse)
    }

    /**
     * Declares no fields of its own, so callers read results through the ProvisionResponse
     * members.
     */
    class AddSetInfoResponse(coreResponse: Response) : ProvisionResponse(coreResponse)
}
