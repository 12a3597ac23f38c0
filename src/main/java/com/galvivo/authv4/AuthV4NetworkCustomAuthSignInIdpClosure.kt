/*
 * Turns a custom sign-in response into a player info record and passes it to the callback, along
 * with the result, the response and the signed-in idp id. The result starts from the response
 * status. On success, the player id and idp ids come from the response data, the token from the
 * Authorization header, and further linked providers from the response list. A missing required
 * field replaces the result with an invalid-response-data error and leaves the player info null. A
 * bad list entry is only logged and skipped.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.CustomAuthSignInIdp

/**
 * Builds the player info from a custom auth sign-in response and hands it to the callback,
 * together with the signed-in idp id.
 */
internal class AuthV4NetworkCustomAuthSignInIdpClosure(private val callback: (ResultAPI, CustomAuthSignInIdp, AuthV4.PlayerInfo?, String?) -> Unit) : (CustomAuthSignInIdp) -> Unit {
    override operator fun invoke(it: CustomAuthSignInIdp) {

        // make object.
        var playerInfo: AuthV4.PlayerInfo? = null
        // This is assigned before later steps that can throw, so the callback may still get an idp
        // id while the player info is null.
        var idpId: String? = null
        var resultAPI = it.response.let(AuthV4Network::toResultAPI)

        // check error.
        if (it.response.isSuccess) {
            // make object
            val po = AuthV4.PlayerInfo()
            try {
                //
                po.playerId = it.response.getData()?.getLong("player_id") ?: throw Exception("player id is empty")
                // The token comes from the Authorization response header, and a missing header
                // fails the fill like a missing field.
                po.playerToken = it.response.header["Authorization"] as String? ?: throw Exception("player token is empty")
                // A missing stored value becomes an empty string rather than an error.
                po.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                //
                val idpUserId = it.response.getData()?.getString("idp_user_id") ?: throw Exception("invalid provider user id.")
                idpId = it.response.getData()?.getString("idp_id") ?: throw Exception("invalid provider type.")
                // An idp id the enum does not recognise gives null and is stored as a custom
                // provider keyed by the raw string.
                val idp = AuthV4.ProviderType.getProviderType(idpId)
                //
                when (idp) {
                    null -> 
                        po.customProviderInfoData += idpId to AuthV4.ProviderInfo(idpId, idpUserId)
                    else -> 
                        po.providerInfoData += idp to AuthV4.ProviderInfo(idp, idpUserId)
                }
                // Each list entry has its own try, so one malformed entry logs a warning while the
                // other entries are still added.
                it.response.getList()?.also { array ->
                    for (i in 0 until array.length()) {
                        try {
                            val e = array.getJSONObject(i)
                            val e_idpUserId = e.getString("idp_user_id")
                            val e_idpId = e.getString("idp_id")
                            //
                            val e_idp = AuthV4.ProviderType.getProviderType(e_idpId)
                            // skip. specific idp
                            if (e_idp == AuthV4.ProviderType.GUEST || e_idp == AuthV4.ProviderType.AUTO) continue
                            // skip. invalid.
                            if (e_idpUserId.isBlank() || e_idpUserId == "-1") continue
                            // build
                            when (e_idp) {
                                null -> {
                                    // Unknown ids are kept only when non-blank, so an empty idp id
                                    // never becomes a custom provider key.
                                    if (e_idpId.isNotBlank()) {
                                        po.customProviderInfoData?.plusAssign(e_idpId to AuthV4.ProviderInfo(e_idpId, e_idpUserId))
                                    }
                                }
                                else -> 
                                    po.providerInfoData?.plusAssign(e_idp to AuthV4.ProviderInfo(e_idp, e_idpUserId))
                            }
                        } catch (e: Exception) {
                            // This logs the whole list indented by four spaces, not just the
                            // failing entry.
                            LoggerImpl.w("invalid provider info. : ${array.toString(4)}")
                        }
                    }
                }
                // This is reached only when every required field was read, so a partly built
                // record is never handed on.
                playerInfo = po
            } catch (inner: Exception) {
                val message = "ResponseCustomAuthSignIn Exception: $inner\n${it}"
                LoggerImpl.w(message)
                // This replaces the response-based result even though the response itself reported
                // success.
                resultAPI = ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4InvalidResponseData,
                    "invalid player data. $message"
                )
            }
        }
        // callback.
        callback(
            resultAPI, 
            it, 
            playerInfo, 
            idpId
        )
    }
}
