/*
 * Sends the device's setup report to the provision service. App, SDK, OS, device, advertising,
 * agreement and download keys go into jsonBody, and the request goes through Provision to the
 * integration address. The answer is read by ProvisionDataResponse, the same as GetMaintenance's.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * The setup report of a device (agreement, download, device data); the answer may carry maintenance notices.
 */
class Integration : Provision() {
    init {
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_did)
            it.put(HiveKeys.KEY_app_version)
            it.put(HiveKeys.KEY_app_version_display)
            it.put(HiveKeys.KEY_sdk_version)
            it.put(HiveKeys.KEY_os)
            it.put(HiveKeys.KEY_os_version)
            it.put(HiveKeys.KEY_os_api_level)
            it.put(HiveKeys.KEY_device_model)
            // advertising_id, is_limit_ad_tracking, android_id and mdn are the device identifiers
            // this report sends beyond the other provision requests.
            it.put(HiveKeys.KEY_advertising_id)
            it.put(HiveKeys.KEY_is_limit_ad_tracking)
            it.put(HiveKeys.KEY_android_id)
            it.put(HiveKeys.KEY_mdn)
            it.put(HiveKeys.KEY_timezone_offset)
            // agreement and download travel in the same body as the device data, so one call
            // reports all of them.
            it.put(HiveKeys.KEY_agreement)
            it.put(HiveKeys.KEY_download)
            it.put(HiveKeys.KEY_hive_certification_key)
            it.put(HiveKeys.KEY_hive_theme)
        }
    }

    lateinit var response: IntegrationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.integration
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IntegrationResponse(coreResponse)
    }

    /**
     * This is the same answer type as GetMaintenance and GetBlockedCountry, so all three answers
     * share one parser.
     */
    class IntegrationResponse(coreResponse: Response) : ProvisionDataResponse(coreResponse)
}
