/*
 * Asks the provision endpoint whether remote logging is verified for the given app, token and
 * device, using Provision's encrypted envelope. The response adds verify and remainMinutes. They
 * are read from the data object only when the base result_code was 0.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class VerifyRemoteLogging : Provision() {
    internal class VerifyRemoteLoggingResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var verify = false
        var remainMinutes = 0

        init {
            // Here isSuccess is the base result_code check, already set by ProvisionResponse's
            // init before this block runs.
            if (isSuccess) {
                try {
                    with (contentJSONObject.optJSONObject("data")) {
                        // A missing data object leaves verify false and remainMinutes 0 while
                        // isSuccess stays true.
                        if (this != null) {
                            verify = optBoolean("verify")
                            remainMinutes = optInt("remain_minutes")
                        }
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // Setting resultCode to -1 turns isSuccess false, so an error here fails the
                    // whole response.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

    lateinit var response: VerifyRemoteLoggingResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        // The URL is set before super encrypts and signs the body.
        coreRequest.url = UrlManager.Provision.verifyRemoteLogging
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = VerifyRemoteLoggingResponse(coreResponse)
    }
}
