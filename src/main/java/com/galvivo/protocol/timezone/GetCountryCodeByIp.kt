/*
 * Builds the timezone request that asks for a country code by IP. It sets the URL, and TimeZone
 * turns jsonBody into the request body. The reply is parsed into GetCountryCodeByIpResponse.
 * response is lateinit, so it can only be read after toResponse has run.
 */
package com.galvivo.protocol.timezone

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

class GetCountryCodeByIp : TimeZone() {

    lateinit var response: GetCountryCodeByIpResponse
        private set

    override fun toCoreRequest(): Request {
        super.coreRequest.url = UrlManager.TimeZone.getCountryCodeByIp
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetCountryCodeByIpResponse(coreResponse)
    }

    class GetCountryCodeByIpResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {

        var hiveCountry: String = ""

        init {
            // isSuccess here means the result_code parsed by ProvisionResponse was 0. On any other
            // code, hiveCountry stays "".
            if (isSuccess) {
                try {
                    // If the reply has no "timezone" object, hiveCountry stays empty and the call
                    // still counts as a success.
                    val timeZone = this.contentJSONObject!!.optJSONObject("timezone")
                    timeZone?.also {
                        hiveCountry = it.optString("country_code")
                    }
                }
                catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A parse failure turns an otherwise successful response into a failure.
                    resultCode = -1
                    resultMessge = "[Exception] $e"
                }
            }
        }
    }
}
