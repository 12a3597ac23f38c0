/*
 * Converts a finished SignIn response into a ResultAPI and, on success, a PlayerInfo holding the
 * player id, the Authorization header token and the stored DID, then passes all three to the
 * callback. A failed response keeps the converted result and a null player. A successful response
 * with missing data or token becomes an invalid-response-data error.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.SignIn

internal class AuthV4NetworkSignInClosure
    (
    private val callback: (ResultAPI, SignIn, AuthV4.PlayerInfo?) -> Unit
) : (SignIn) -> Unit {
    override fun invoke(protocol: SignIn) {
        var resultApi = AuthV4Network.toResultAPI(protocol.response)
        var playerInfo: AuthV4.PlayerInfo? = null

        // The do/while(false) lets each `break` jump straight to the single callback at the end.
        do {
            if (!protocol.response.isSuccess)
                break

            playerInfo = AuthV4.PlayerInfo()

            try {
                // Null data falls through to the elvis throw below, which the catch turns into an
                // error result.
                protocol.response.data?.let { v ->
                    playerInfo.playerId = v.getLong("player_id")
                    playerInfo.playerToken = protocol.response.header["Authorization"] as String? ?: throw Exception("player token is empty")
                    playerInfo.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
                } ?: throw Exception("player id is empty")
            } catch (e: Exception) {
                var message = "ResponseAuthSignIn Exception: $e\n$protocol"
                LoggerImpl.wL(message)
                LoggerImpl.wR("ResponseAuthSignIn Exception: $e")
                // Replaces the server-derived result so a success response with unusable data is
                // not reported as success.
                resultApi = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. $message")
                playerInfo = null
                break
            }
        } while (false)

        callback.invoke(resultApi, protocol, playerInfo)
    }
}
