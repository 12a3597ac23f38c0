/*
 * Exchanges IdP parameters for an IdP token at the AuthV4 IdP-token endpoint. The constructor adds
 * app, device and IdP keys to the body, and toCoreRequest sets the URL before AuthV4 encrypts the
 * body. toResponse must run before response is read, since reading the lateinit property earlier
 * throws.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class AuthIdpToken : AuthV4() {
    class IdpResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        var idpId: String? = null
        var idpUserId: String? = null
        var idpToken: String? = null
        var data: JSONObject? = null

        init {
            if (isSuccess) {
                try {
                    data = contentJSONObject.optJSONObject("data")

                    // Missing fields become empty strings through optString, so the three ids are
                    // null only when data itself is absent or not a JSON object.
                    if (data != null) {
                        idpId = data!!.optString("idp_id")
                        idpUserId = data!!.optString("idp_user_id")
                        idpToken = data!!.optString("idp_token")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)

                    // Any exception while reading data sets the result code to -1, which makes
                    // isSuccess false for callers.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: IdpResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_idp_code)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_redirect_uri)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.authIdpToken
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = IdpResponse(coreResponse)
    }
}
