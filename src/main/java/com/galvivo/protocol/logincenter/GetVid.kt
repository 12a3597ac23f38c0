/*
 * Asks the login center for the vid list matching a set of uids. The init block adds vid,
 * sessionkey, platform and uid_list to the LoginCenter body. toCoreRequest points the request at
 * the getVid URL before calling the parent. toResponse builds a GetVidResponse, which copies the
 * vid_list array into vidList only when isSuccess holds.
 */
package com.galvivo.protocol.logincenter

import androidx.annotation.Keep
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

// web API

@Keep
class GetVid : LoginCenter() {
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_uid_list)
        }
    }

    /**
     * Only toResponse assigns this. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetVidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getVid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetVidResponse(coreResponse)
    }

    class GetVidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {

        private val mutableVidList = mutableListOf<String>()
        /**
         * Returns the backing list typed as a read-only List, so callers cannot add entries
         * through this property.
         */
        val vidList: List<String>
            get() = mutableVidList

        init {
            if (isSuccess) {
                try {
                    // If vid_list is absent, the list stays empty and no error is set.
                    contentJSONObject.optJSONArray("vid_list")?.let {
                        for (i in 0 until it.length()) {
                            mutableVidList.add(it.optString(i))
                        }
                    }
                } catch (e: Exception) {
                    // errno and error are overwritten to record the failure, but vids added before
                    // the exception stay in the list.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
