/*
 * Asks the provision service whether the country is blocked. Four keys go into jsonBody, and the
 * request goes through Provision to the getBlockedCountry address. The answer is read by
 * ProvisionDataResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Whether the game is closed in the player's country: maintenance notices in data.maintenance.
 */
class GetBlockedCountry : Provision() {
    init {
        // Each key is given to the core put helper, which receives only the key and chooses the
        // value it stores.
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_timestamp)
            it.put(HiveKeys.KEY_timezone_offset)
            it.put(HiveKeys.KEY_hive_certification_key)
        }
    }

    lateinit var response: GetBlockedCountryResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getBlockedCountry
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetBlockedCountryResponse(coreResponse)
    }

    /**
     * Adds nothing to ProvisionDataResponse, the same answer type that GetMaintenance and
     * Integration use.
     */
    class GetBlockedCountryResponse(coreResponse: Response) : ProvisionDataResponse(coreResponse)
}
