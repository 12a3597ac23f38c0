/*
 * Calls the AuthV4 isGamerId endpoint with only the app id and hive country, and exposes signature
 * and url read from the reply's data object. toCoreRequest sets the URL before the base class
 * builds the Request, and toResponse runs the base handling before building an IsGamerIdResponse.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

class IsGamerId constructor(): AuthV4() {
    //Response 
    class IsGamerIdResponse constructor(coreResponse: Response): AuthV4Response(coreResponse) {
        var data: JSONObject? = null
        var signature = ""
        var url = ""
        init {
            // signature and url stay empty strings when the call fails, when data is absent, or
            // when data lacks those keys, since optString falls back to an empty string.
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")
                    data?.also {
                        signature = it.optString("signature")
                        url = it.optString("url")
                    }
                }
                catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: IsGamerIdResponse
        private set
    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.isGamerId
        return super.toCoreRequest()
    }
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IsGamerIdResponse(coreResponse)
    }

    init {
        //Put request fields into body
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_hive_country)
    }
}
