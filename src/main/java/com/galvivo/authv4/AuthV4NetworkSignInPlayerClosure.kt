/*
 * Refreshes the provider maps of an existing PlayerInfo from a SignInPlayer reply whose data is an
 * array of linked accounts. Only entries for the same player id are kept, and guest, auto, blank
 * or "-1" user ids are skipped. The PlayerInfo passed in is changed in place and handed to the
 * callback even when the result is an error.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInPlayer

internal class AuthV4NetworkSignInPlayerClosure(
    private val signInPlayer: Protocol<SignInPlayer>,
    private val callback: (ResultAPI, SignInPlayer, AuthV4.PlayerInfo?) -> Unit,
    private val playerInfo: AuthV4.PlayerInfo,
) : (SignInPlayer) -> Unit {

    override fun invoke(protocol: SignInPlayer) {
        var resultApi = AuthV4Network.toResultAPI(protocol.response)

        do {
            if (!protocol.response.isSuccess)
                break

            try {
                protocol.response.data?.let { v ->

                    playerInfo.providerInfoData = HashMap()
                    playerInfo.customProviderInfoData = HashMap()

                    (0 until v.length()).forEach { idx ->
                        try {
                            val vv = v.getJSONObject(idx)
                            val playerId = vv.getLong("player_id")
                            val userId = vv.getString("idp_user_id")
                            val providerType = vv.getString("idp_id")
                            val providerEnum = AuthV4.ProviderType.getProviderType(providerType)

                            // For example, with playerInfo.playerId 100, an entry whose player_id
                            // is 200 is ignored.
                            if (
                                playerInfo.playerId != playerId
                                || providerEnum == AuthV4.ProviderType.GUEST
                                || providerEnum == AuthV4.ProviderType.AUTO
                            ) {
                                return@forEach
                            }

                            if (userId.isBlank() || userId == "-1") {
                                return@forEach
                            }

                            if (providerEnum != null) {
                                playerInfo.providerInfoData[providerEnum] =
                                    AuthV4.ProviderInfo(providerEnum, userId)
                            } else if (providerType.isNotBlank()) {
                                playerInfo.customProviderInfoData[providerType] =
                                    AuthV4.ProviderInfo(providerType, userId)
                            }
                        } catch (e: Exception) {
                            // A bad entry is logged, and the loop continues with the next one.
                            LoggerImpl.wL("invalid provider info. : ${v.toString(4)}" + "error: ${e.message}")
                            LoggerImpl.wR("invalid provider info." + "error: ${e.message}")
                        }
                    }

                }
            } catch (e: Exception) {
                // Logs the request protocol given to the constructor, not the response.
                val message = "ResponseAuthSignInPlayer Exception: $e\n${signInPlayer.toString()}"
                LoggerImpl.wL(message)
                LoggerImpl.wR("ResponseAuthSignInPlayer Exception: $e")
                // Unlike the other sign-in closures, playerInfo is not cleared, so the callback
                // still receives it, possibly with freshly emptied maps.
                resultApi = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data: $message")
                break
            }
        } while (false)

        callback.invoke(resultApi, protocol, playerInfo)
    }

}
