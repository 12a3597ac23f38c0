/*
 * Reports an app download through the Provision group. Init seeds jsonBody with app, device,
 * locale, referrer and certification keys. toCoreRequest only sets the addDownload URL before
 * delegating to Provision. The reply is wrapped in a response type that inherits all its parsing.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class AddDownload : Provision() {
    init {
        // Each entry goes through the core put extension on jsonBody.
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_app_version)
            it.put(HiveKeys.KEY_app_version_display)
            it.put(HiveKeys.KEY_country)
            it.put(HiveKeys.KEY_language)
            it.put(HiveKeys.KEY_game_language)
            it.put(HiveKeys.KEY_did)
            it.put(HiveKeys.KEY_os)
            it.put(HiveKeys.KEY_os_api_level)
            it.put(HiveKeys.KEY_os_version)
            it.put(HiveKeys.KEY_device_model)
            it.put(HiveKeys.KEY_hive_country)
            it.put(HiveKeys.KEY_referrer)
            it.put(HiveKeys.KEY_hive_certification_key)
        }
    }

    lateinit var response: AddDownloadResponse
        private set

    /**
     * Unlike BannerList and Navigation, this class does not write coreRequest.body itself; it only
     * sets the URL before delegating.
     */
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.addDownload
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AddDownloadResponse(coreResponse)
    }

    /**
     * Adds nothing to ProvisionResponse, so the success and result fields come entirely from that
     * base.
     */
    class AddDownloadResponse(coreResponse: Response) :
        ProvisionResponse(coreResponse)
}
