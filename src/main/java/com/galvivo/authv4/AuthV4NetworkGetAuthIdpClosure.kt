/*
 * Reads a player and provider lookup response and passes the result, player id, idp user id, idp
 * id and player info to the callback. The player info is built only when the transport, the
 * response and the data key all report success. The ids are filled from the data object and the
 * token from the Authorization header. Unlike the custom sign-in handler, failures here are only
 * logged: the result stays as derived from the response, and a partly filled player info still
 * goes out.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.AuthIdp

internal class AuthV4NetworkGetAuthIdpClosure(private val callback: (ResultAPI, Long, String, String, AuthV4.PlayerInfo?) -> Unit) : (AuthIdp) -> Unit {
    override operator fun invoke(it: AuthIdp) {

        // make object.
        var playerId = 0L
        var playerInfo: AuthV4.PlayerInfo? = null
        val resultAPI = it.response.let(AuthV4Network::toResultAPI)
        // Like playerId, these stay empty when the data is absent or reading it throws.
        var idpUserId = ""
        var idpId = ""

        // check error.
        if (it.response.result.isSuccess && it.response.isSuccess && it.response.contentJSONObject.has("data")) {
            // make object; handed to the callback even if filling it fails part way
            val po = AuthV4.PlayerInfo()
            playerInfo = po
            try {
                // response.
                LoggerImpl.i("[AuthV4Network] getAuthIdp, response - set playerId userId idpId")
                it.response.data?.also { data ->
                    //
                    playerId = data.getLong(HiveKeys.KEY_player_id.value)
                    idpUserId = data.getString(HiveKeys.KEY_idp_user_id.value)
                    idpId = data.getString(HiveKeys.KEY_idp_id.value)
                }
                //
                po.playerId = playerId
                // A missing header throws after playerId is set, so the callback gets a record
                // with an id but no token or providers.
                po.playerToken = it.response.header["Authorization"] as String? ?: throw Exception("player token is empty")
                po.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                //
                val idp = AuthV4.ProviderType.getProviderType(idpId)
                //
                when (idp) {
                    null ->
                        po.customProviderInfoData += idpId to AuthV4.ProviderInfo(idpId, idpUserId)
                    else ->
                        po.providerInfoData += idp to AuthV4.ProviderInfo(idp, idpUserId)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAuthIdp response Exception: $e")
            }
        }
        // callback.
        callback(resultAPI, playerId, idpUserId, idpId, playerInfo)
    }
}
