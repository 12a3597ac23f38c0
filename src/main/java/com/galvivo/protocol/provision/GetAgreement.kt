/*
 * Fetches agreement data through the Provision group. Init seeds jsonBody with app, device,
 * phone-number, agreement and certification keys. toCoreRequest sets the getAgreement URL and
 * delegates to Provision. GetAgreementResponse reads the data object: it keeps the hive country,
 * the full agreement and maintenance arrays, and a review URL taken from the terms entry.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class GetAgreement :
    Provision() {
    init {
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_did)
            it.put(HiveKeys.KEY_is_exist_mdn)
            it.put(HiveKeys.KEY_mdn)
            it.put(HiveKeys.KEY_agreement)
            it.put(HiveKeys.KEY_hive_certification_key)
        }
    }

    lateinit var response: GetAgreementResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }

    /**
     * Declared open so AgreementDetermineBasePlayerResponse can reuse this parsing.
     */
    open class GetAgreementResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
        var hiveCountry: String = ""
        var reviewUrl: String = ""
        var agreementJsonArray: JSONArray? = null
        var maintenanceInfoJsonArray: JSONArray? = null

        init {
            // Parsing runs only when the inherited isSuccess is true; a missing data object is
            // skipped, which leaves the empty-string and null defaults in place.
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.run {
                        hiveCountry = optString("hive_country")
                        optJSONArray("agreement")?.let { jsonArray ->
                            agreementJsonArray = jsonArray
                            // Non-object elements return null from optJSONObject and are skipped;
                            // for [{type:terms, review_url:a}, {type:privacy}, {type:terms,
                            // review_url:""}] reviewUrl ends as a, because blank URLs never
                            // overwrite it.
                            for (index in 0 until jsonArray.length()) {
                                jsonArray.optJSONObject(index)?.let { obj ->
                                    val type = obj.optString("type")
                                    val url = obj.optString("review_url")
                                    if (type == "terms") {
                                        if (url.isNotBlank()) {
                                            reviewUrl = url
                                        }
                                    }
                                }
                            }
                        }
                        // optJSONArray yields null when maintenance is absent or is not an array.
                        maintenanceInfoJsonArray = optJSONArray("maintenance")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)

                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }
}
