/*
 * Asks the login center for the uid list of a vid. The init block adds vid, sessionkey, platform
 * and vid_list to the LoginCenter body. toCoreRequest points the request at the getUid URL before
 * calling the parent. toResponse builds a GetUidResponse, which copies the uid_list array into
 * uidList only when isSuccess holds.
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
class GetUid : LoginCenter() {
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_vid)
            put(HiveKeys.KEY_sessionkey)
            put(HiveKeys.KEY_platform)
            put(HiveKeys.KEY_vid_list)
        }
    }

    /**
     * Only toResponse assigns this. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetUidResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.LoginCenter.getUid
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUidResponse(coreResponse)
    }

    class GetUidResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {

        private val mutableUidList = mutableListOf<String>()
        /**
         * Returns the backing list typed as a read-only List, so callers cannot add entries
         * through this property.
         */
        val uidList: List<String>
            get() = mutableUidList

        init {
            if (isSuccess) {
                try {
                    // If uid_list is absent, the list stays empty and no error is set.
                    contentJSONObject.optJSONArray("uid_list")?.let {
                        for (i in 0 until it.length()) {
                            mutableUidList.add(it.optString(i))
                        }
                    }
                } catch (e: Exception) {
                    // errno and error are overwritten to record the failure, but uids added before
                    // the exception stay in the list.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
