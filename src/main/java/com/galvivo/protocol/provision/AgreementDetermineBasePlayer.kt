/*
 * Calls the Provision endpoint that determines agreement on a player basis. It sends the app,
 * player, device, agreement and certification keys, and it parses the reply with GetAgreement's
 * response logic, so it exposes the same country, review URL, agreement and maintenance data.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.provision.GetAgreement.GetAgreementResponse

class AgreementDetermineBasePlayer : Provision() {
    init {
        jsonBody.let {
            it.put(HiveKeys.KEY_appid)
            it.put(HiveKeys.KEY_player_id)
            it.put(HiveKeys.KEY_did)
            it.put(HiveKeys.KEY_agreement)
            it.put(HiveKeys.KEY_hive_certification_key)
        }
    }

    lateinit var response: AgreementDetermineBasePlayerResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.agreementDetermineBasePlayer
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = AgreementDetermineBasePlayerResponse(coreResponse)
    }

    /**
     * Inheriting from GetAgreementResponse means its init parsing runs for this reply as well.
     */
    class AgreementDetermineBasePlayerResponse(coreResponse: Response) :
        GetAgreementResponse(coreResponse)
}
