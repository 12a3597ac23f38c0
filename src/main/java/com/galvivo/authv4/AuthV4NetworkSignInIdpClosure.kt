/*
 * Sends an IDP sign-in request built from the provider's credentials, the stored DID, the stored
 * agreement data and the player value, and parses the reply into a PlayerInfo. It runs as a
 * suspend function and suspends only in the legacy Google case while it waits for the Play Games
 * player id. The reply's data gives the player id, the token and the provider just used. Its list
 * adds other linked providers. The callback runs once with the result, the response protocol, and
 * player info or null.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.SignInIdp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

internal class AuthV4NetworkSignInIdpClosure(
    private val provider: AuthV4ProviderAdapter,
    private val player: String,
    private val callback: (ResultAPI, SignInIdp, AuthV4.PlayerInfo?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val protocol = Protocol(SignInIdpRequestFactory)

        // May be null. It is sent as is here but read again from Property when filling PlayerInfo.
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        var agreement: JSONArray? = null
        // A blank or unparsable stored value leaves agreement null, and that is sent as
        // JSONObject.NULL.
        Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let {
            try {
                if (it.isNotBlank()) {
                    agreement = JSONArray(it)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            }
        }

        // A non-cancellation failure here is only logged. The request is still sent with whatever
        // parameters were already set.
        try {
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
            protocol.setParam(HiveKeys.KEY_idp_user_id, provider.userId)
            protocol.setParam(HiveKeys.KEY_idp_token, provider.userToken)
            protocol.setParam(HiveKeys.KEY_idp_code, provider.userCode)
            protocol.setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
            protocol.setParam(HiveKeys.KEY_agreement, agreement ?: JSONObject.NULL)
            protocol.setParam(HiveKeys.KEY_player, player)

            // legacy Google sign-in also sends the Play Games player id
            if (provider.idpType == AuthV4.ProviderType.GOOGLE && Configuration.googleLegacySupport) {
                // Suspends until getPlayerId calls back. A null or blank id leaves the parameter
                // unset but still resumes. The isActive check avoids resuming a continuation that
                // was cancelled meanwhile.
                suspendCancellableCoroutine<Boolean> { cont ->
                    AuthV4ProviderGooglePlayGames.getPlayerId { _, playerId, _ ->
                        if (!playerId.isNullOrBlank()) {
                            protocol.setParam(HiveKeys.KEY_pgs_player_id, playerId)
                        }

                        if (cont.isActive) {
                            cont.resume(true)
                        }
                    }
                }
            }

            protocol.setParam(HiveKeys.KEY_is_email, if (provider.idpGetEmailState) "Y" else "N")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] signInIdp Exception: $e")
        }

        val resultProtocol = protocol.request() as SignInIdp

        var resultApi = AuthV4Network.toResultAPI(resultProtocol.response)
        var playerInfo: AuthV4.PlayerInfo? = null

        do {
            if (!resultProtocol.response.isSuccess)
                break

            playerInfo = AuthV4.PlayerInfo()

            try {
                // Missing data or a missing Authorization header throws, and the outer catch
                // discards the whole PlayerInfo.
                val data = resultProtocol.response.data ?: throw Exception("player id is empty")
                playerInfo.playerId = data.getLong("player_id")
                playerInfo.playerToken = resultProtocol.response.header["Authorization"] as String?
                    ?: throw Exception("player token is empty")

                playerInfo.did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""

                // set sign-in provider info
                val providerId = resultProtocol.response.data?.getString("idp_user_id")
                    ?: throw Exception("invalid provider user id.")
                val providerType = resultProtocol.response.data?.getString("idp_id")
                    ?: throw Exception("invalid provider type.")
                // An idp_id with no matching ProviderType gives null, so that provider is stored
                // in the custom map under its raw string.
                val providerEnum = AuthV4.ProviderType.getProviderType(providerType)
                // optString yields "" when idp_email is absent.
                val providerEmail = resultProtocol.response.data?.optString("idp_email") ?: ""

                if (providerEnum != null) {
                    playerInfo.providerInfoData[providerEnum] =
                        AuthV4.ProviderInfo(providerEnum, providerId).apply {
                            this.providerEmail = providerEmail
                        }
                } else {
                    playerInfo.customProviderInfoData[providerType] =
                        AuthV4.ProviderInfo(providerType, providerId)
                }

                // Each listed linked account is added on top of the entry from data. A list entry
                // for the same provider overwrites it, and the email is carried over only when the
                // provider equals providerEnum.
                resultProtocol.response.list?.let {
                    (0 until it.length()).forEach { idx ->
                        try {
                            val v = it.getJSONObject(idx)
                            val userId = v.getString("idp_user_id")
                            val idpId = v.getString("idp_id")
                            val provider = AuthV4.ProviderType.getProviderType(idpId)

                            if (
                                provider == AuthV4.ProviderType.GUEST ||
                                provider == AuthV4.ProviderType.AUTO
                            ) {
                                // Skips only this entry. Guest and auto accounts are never
                                // recorded as linked providers.
                                return@forEach
                            }

                            // An idp_user_id of "" or "-1" is treated as not linked, so that entry
                            // is skipped.
                            if (userId.isBlank() || userId == "-1") {
                                return@forEach
                            }

                            if (provider != null) {
                                playerInfo?.providerInfoData?.put(
                                    provider,
                                    AuthV4.ProviderInfo(provider, userId).apply {
                                        if (provider == providerEnum) {
                                            this.providerEmail = providerEmail
                                        }
                                    }
                                )
                            } else if (idpId.isNotBlank()) {
                                playerInfo?.customProviderInfoData?.put(
                                    idpId,
                                    AuthV4.ProviderInfo(idpId, userId)
                                )
                            }
                        } catch (e: Exception) {
                            // One malformed entry is logged with the whole list, and the remaining
                            // entries are still processed.
                            LoggerImpl.w("invalid provider info. : ${it.toString(4)}")
                        }
                    }
                }
            } catch (e: Exception) {
                val message = "ResponseAuthSignInIdp Exception: $e\n${resultProtocol.toString()}"
                LoggerImpl.wL(message)
                LoggerImpl.wR("ResponseAuthSignInIdp Exception: $e")
                // Drops the partially filled PlayerInfo so the callback gets null together with
                // the error result.
                playerInfo = null
                resultApi = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. $message")
                break
            }
        } while (false)

        callback.invoke(resultApi, resultProtocol, playerInfo)
    }
}
