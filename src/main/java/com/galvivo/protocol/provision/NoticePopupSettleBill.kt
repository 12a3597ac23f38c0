/*
 * Sends the notice-popup settle-bill provision request. The init block adds fifteen HiveKeys
 * fields to the JSON body. toCoreRequest sets the endpoint before the base class encrypts and
 * signs that body. toResponse runs the base hook and then builds the typed response.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class NoticePopupSettleBill : Provision() {
    internal class NoticePopupSettleBillResponse(coreResponse: Response) : ProvisionResponse(coreResponse)

    /**
     * Assigned only in toResponse, so reading it before a reply has been handled throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: NoticePopupSettleBillResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
        jsonBody.put(HiveKeys.KEY_notice_type)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_interface_version)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_analytics_id)
    }

    override fun toCoreRequest(): Request {
        // The URL must be set before super.toCoreRequest(), which encrypts the body and builds the
        // request from coreRequest.
        coreRequest.url = UrlManager.Provision.noticePopupSettleBill
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = NoticePopupSettleBillResponse(coreResponse)
    }
}
