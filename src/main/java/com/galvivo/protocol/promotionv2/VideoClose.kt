/*
 * Builds the PromotionV2 video-close call. Init seeds jsonBody with three HiveKeys entries.
 * toCoreRequest points the shared coreRequest at the videoClose endpoint and then delegates to
 * PromotionV2. toResponse wraps the reply after the base has handled it.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class VideoClose : PromotionV2() {
    init {
        jsonBody.let {
            it.put(HiveKeys.KEY_runtime)
            it.put(HiveKeys.KEY_message)
            it.put(HiveKeys.KEY_type_video_close)
        }
    }

    /**
     * Assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: VideoCloseResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.videoClose
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VideoCloseResponse(coreResponse)
    }

    class VideoCloseResponse(coreResponse: Response) : PromotionV2Response(coreResponse)
}
