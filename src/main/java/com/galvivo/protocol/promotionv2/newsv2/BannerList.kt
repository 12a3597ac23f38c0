/*
 * Requests the PromotionV2 banner list. toCoreRequest sets the URL, writes jsonBody into
 * coreRequest.body and then delegates to ProtocolRequest. BannerListResponse pulls the banner
 * array, count and result fields out of the reply and bases success on result_code.
 */
package com.galvivo.protocol.promotionv2.newsv2

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class BannerList : ProtocolRequest(){
    lateinit var response: BannerListResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.bannerList

        // jsonBody is serialized as it stands, since this class adds no keys, and toByteArray with
        // no argument encodes in UTF-8.
        val json = jsonBody.toString()
        val bytes = json.toByteArray()
        coreRequest.body = bytes

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = BannerListResponse(coreResponse)
    }

    class BannerListResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var bannerList: JSONArray? = null
        var count = -1
        var resultCode = -1
        var resultMessage = ""

        init {
            try {
                // Fields are read only when the transport succeeded; otherwise they keep their
                // defaults, so resultCode stays -1 and isSuccess is false.
                if (coreResponse.isSuccess) {
                    bannerList = contentJSONObject.getJSONArray("banner")
                    count = contentJSONObject.getInt("count")
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMessage = contentJSONObject.optString("result_message")
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                bannerList = null
                count = -1
                resultCode = -1
                resultMessage = "[Exception] $e"
            }
        }

        /**
         * Success depends on result_code alone: content {banner:[...], count:2, result_code:200}
         * gives true, while a transport success that lacks result_code leaves -1 and gives false.
         */
        override val isSuccess: Boolean get() {
            return resultCode == 200
        }
    }
}
