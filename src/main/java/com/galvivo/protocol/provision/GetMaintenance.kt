/*
 * Asks the provision service for maintenance notices. App, device, server and locale keys go into
 * jsonBody together with the timestamp, timezone and certification key, and the request goes
 * through Provision. The answer is read by ProvisionDataResponse, the same type GetBlockedCountry
 * uses.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * The maintenance notices for this game and server, in data.maintenance.
 */
class GetMaintenance : Provision() {
    init {
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_app_version)
            it.put(HiveKeys.KEY_app_version_display)
            it.put(HiveKeys.KEY_did)
            // server_id sets this body apart from GetBlockedCountry's, which has no server,
            // version, device or language keys.
            it.put(HiveKeys.KEY_server_id)
            it.put(HiveKeys.KEY_country)
            it.put(HiveKeys.KEY_language)
            it.put(HiveKeys.KEY_game_language)
            it.put(HiveKeys.KEY_timestamp)
            it.put(HiveKeys.KEY_timezone_offset)
            it.put(HiveKeys.KEY_hive_certification_key)
        }
    }

    lateinit var response: GetMaintenanceResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getMaintenance
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetMaintenanceResponse(coreResponse)
    }

    /**
     * Adds no fields of its own to ProvisionDataResponse.
     */
    class GetMaintenanceResponse(coreResponse: Response) : ProvisionDataResponse(coreResponse)
}
