/*
 * Builds and sends the account, profile and provisioning server requests for the auth layer, and
 * turns their replies into ResultAPI values. Most request methods create a Protocol from an
 * endpoint-specific closure. They fill it with device facts, the stored device id and saved
 * agreement data, and configuration values, and add the player token as the Authorization header
 * when a player is involved. Callback-style methods then pass a callback closure to request, while
 * suspend methods await request and return the result together with the protocol object. Server
 * result codes go through the private toResultAPI mapper, and several provisioning calls also
 * parse maintenance entries from the reply. The integration and metadata calls cache response data
 * in Property so it can be replayed when offline mode is on and the network is unreachable.
 */
package com.galvivo.authv4

import android.util.Base64
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceExtraButton
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Result
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.AuthV4
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.Disconnect
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.membership.Membership
import com.galvivo.protocol.profileapi.ProfileApi as ProfileApiProtocol
import com.galvivo.protocol.profileapi.Upload
import com.galvivo.protocol.profileapi.UploadFile
import com.galvivo.protocol.provision.Provision as ProvisionProtocol
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.GetBlockedCountry
import com.galvivo.protocol.provision.GetMaintenance
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

internal object AuthV4Network {

    /**
     * Per-notice-type flags, keys 1 to 4, shared by every caller of noticePopupSettleBill. A flag
     * flips to true only after a successful request for that type, and nothing in this object sets
     * it back to false. getValue throws for a missing key, so callers must range-check the type
     * first, as noticePopupSettleBill does.
     */
    val noticePopupSettleBillReqResult: MutableMap<Int, Boolean> = mutableMapOf(1 to false, 2 to false, 3 to false, 4 to false)

    /**
     * Dispatcher for the coroutines launched by connect, signInIdp and the callback form of
     * getMetadataInitInteraction. Each launch builds a fresh CoroutineScope, so nothing here
     * cancels that work when the caller goes away.
     */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    /**
     * Each public overload reads result, resultCode and resultMsg from one response family and
     * hands them to the shared private mapper, so every endpoint gets the same code table.
     */
    internal fun toResultAPI(response: AuthV4.AuthV4Response): ResultAPI =
        toResultAPI(response.result, response.resultCode, response.resultMsg)

    internal fun toResultAPI(response: ProvisionProtocol.ProvisionResponse): ResultAPI =
        toResultAPI(response.result, response.resultCode, response.resultMsg)

    internal fun toResultAPI(response: ProfileApiProtocol.ProfileApiResponse): ResultAPI =
        toResultAPI(response.result, response.resultCode, response.resultMsg)

    internal fun toResultAPI(response: Membership.MembershipResponse): ResultAPI =
        toResultAPI(response.result, response.resultCode, response.resultMsg)

    /**
     * Maps a transport result plus a server code to a ResultAPI. A transport failure wins over any
     * code. Otherwise the code is bucketed by thousands, and each bucket picks a Code and a
     * numeric error value. Codes the table does not name become AuthV4ServerResponseError with -8.
     */
    private fun toResultAPI(result: Result, resultCode: Int, resultMsg: String?): ResultAPI {
        // A failed transport result returns -5 with the transport message, and the server code and
        // message are ignored.
        if (result.isFailure) return ResultAPI(-5, Code.AuthV4NetworkError, result.message)

        val code: Code
        val errorCode: Int
        var msg = resultMsg
        // Integer division picks the bucket: 2100 / 1000 = 2. Kotlin truncates toward zero, so a
        // negative code such as -1 lands in bucket 0 and, not being exactly 0, becomes a server
        // response error. Buckets 3 and 5, and anything from 9000 up, go to the final else branch.
        when (resultCode / 1000) {
            // Only an exact 0 counts as success here. A value such as 999 shares the bucket but
            // maps to AuthV4ServerResponseError, -8.
            0 -> when (resultCode) {
                0 -> {
                    code = Code.Success
                    errorCode = 0
                }
                else -> {
                    code = Code.AuthV4ServerResponseError
                    errorCode = -8
                }
            }
            // Any 1xxx code other than 1002 maps to AlreadyAuthorized. Its error value is the
            // positive 20, not a negative number like the other failures.
            1 -> when (resultCode) {
                // 1002 - already registered player_id
                1002 -> {
                    code = Code.AuthV4ConflictPlayer
                    errorCode = -11
                }
                else -> {
                    code = Code.AuthV4AlreadyAuthorized
                    errorCode = 20
                }
            }
            // Within 2xxx, 2004 counts as plain success. 2100 and 2300 keep errorCode 0 but carry
            // their own Code, so callers must check the Code and not just the number. Every other
            // 2xxx code means the user is blacklisted, -12.
            2 -> when (resultCode) {
                2004 -> {
                    code = Code.Success
                    errorCode = 0
                }
                // 2100 - check to verify if real identity
                2100 -> {
                    code = Code.RealNameVerification
                    errorCode = 0
                }
                // 2300 - user already payback
                2300 -> {
                    code = Code.RefundUser
                    errorCode = 0
                }
                else -> {
                    code = Code.AuthV4UserInBlacklist
                    errorCode = -12
                }
            }
            // 4002 reports an invalid certification key with -1. The rest of 4xxx is a generic
            // server error.
            4 -> when (resultCode) {
                // 4002 - certification key is error
                4002 -> {
                    code = Code.AuthV4InvalidCertification
                    errorCode = -1
                }
                else -> {
                    code = Code.AuthV4ServerResponseError
                    errorCode = -8
                }
            }
            // For 6003 the server message is replaced by the string "6003", so the caller sees the
            // numeric code where the text would have been. Both branches use errorCode -8.
            6 -> {
                // 6003 - game in service restriction
                code = if (resultCode == 6003) {
                    msg = resultCode.toString()
                    Code.AuthV4ServiceShutdown
                } else {
                    Code.AuthV4ServerResponseError
                }
                errorCode = -8
            }
            // Every 7xxx code means an invalid session, -9, with no exceptions inside the range.
            7 -> {
                code = Code.AuthV4InvalidSession
                errorCode = -9
            }
            // In 8xxx only 8005 is treated as success. The others are generic server errors.
            8 -> {
                when (resultCode) {
                    8005 -> {
                        code = Code.Success
                        errorCode = 0
                    }
                    else -> {
                        code = Code.AuthV4ServerResponseError
                        errorCode = -8
                    }
                }
            }
            else -> {
                code = Code.AuthV4ServerResponseError
                errorCode = -8
            }
        }

        // msg is the server's message unchanged, except for the 6003 case above.
        return ResultAPI(errorCode, code, msg)
    }

    /**
     * Blacklist
     */
    internal fun AuthV4.AuthV4Response.getBlacklistData(): AuthV4MaintenanceInfo? {
        // Produces blacklist dialog data only when setBlacklistData() reports that the response
        // carries it. In every other case the result is null, which callers use as "not
        // blacklisted".
        if (setBlacklistData()) {
            // Exit if unknown type
            val actionType = AuthV4MaintenanceActionType.findValue(blockAction) ?: AuthV4MaintenanceActionType.EXIT

            return AuthV4MaintenanceInfo(
                blockTitle,
                blockMsg,
                blockButton,
                actionType,
                blockUrl,
                remainingTime,
                "",
                "",
                blockCustomerButton,
                blockCustomerLink
            )
        }

        return null
    }

    /**
     * Without blacklist data the listener is called at once with a default ResultAPI and null
     * info, and no UI is shown. Otherwise a BLACKLIST-type dialog model is built from the info
     * plus the HTML message. It is launched on the most recent activity inside a closure that
     * carries the listener and the incoming resultApi onward.
     */
    internal fun AuthV4.AuthV4Response.showBlacklistDialog(resultApi: ResultAPI, listener: AuthV4MaintenanceListener) {
        val maintenanceInfo = getBlacklistData()
        if (maintenanceInfo == null) {
            listener.onAuthV4Maintenance(ResultAPI(), null)
            return
        }

        val dialogModel = AuthV4Impl.getMaintenanceModel(maintenanceInfo, blockHtmlMsg, MaintenanceDialog.MaintenanceDialogType.BLACKLIST)

        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            AuthV4NetworkShowBlacklistDialogClosure(dialogModel, maintenanceInfo, listener, resultApi)
        )
    }

    /**
     * Turns the server's maintenance array into model objects, keeping array order. Elements that
     * are not JSON objects are skipped. Each entry has its own try, so a bad entry is logged and
     * dropped while the rest are kept. Missing numeric fields read as 0 and missing strings as "",
     * following org.json opt* defaults.
     */
    internal fun ProvisionProtocol.ProvisionResponse.getMaintenanceInfoList(maintenanceInfoJSONArray: JSONArray): ArrayList<AuthV4MaintenanceInfo> {
        val maintenanceInfoList = ArrayList<AuthV4MaintenanceInfo>()

        val length = maintenanceInfoJSONArray.length()
        for (i in 0 until length) {
            val jo = maintenanceInfoJSONArray.optJSONObject(i) ?: continue
            try {
                val type = jo.optInt("type")
                val title = jo.optString("title")
                val message = jo.optString("message")
                val button = jo.optString("button")
                // Treated as done if unknown type
                val actionType = AuthV4MaintenanceActionType.findValue(jo.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                val url = jo.optString("url")
                val remainingTime = jo.optInt("remaining_time")
                val startDate = jo.optString("start_date")
                val endDate = jo.optString("end_date")

                var maintenanceExtraButtonList: ArrayList<AuthV4MaintenanceExtraButton>? = null
                // Extra buttons are attached only when button_list is present, not null and has at
                // least one element. Otherwise the shorter constructor below is used, so an empty
                // list is never passed.
                if (!jo.isNull("button_list")) {
                    val buttonJSONArray = jo.optJSONArray("button_list")
                    if (buttonJSONArray != null && buttonJSONArray.length() >= 1) {
                        val extraButtonList = ArrayList<AuthV4MaintenanceExtraButton>()
                        for (index in 0 until buttonJSONArray.length()) {
                            // getJSONObject throws when an element is not an object. The outer
                            // catch then drops the whole maintenance entry, not just that button.
                            val joData: JSONObject? = buttonJSONArray.getJSONObject(index)
                            if (joData != null) {
                                // Treated as done if unknown type
                                val subActionType = AuthV4MaintenanceActionType.findValue(joData.optInt("action")) ?: AuthV4MaintenanceActionType.DONE
                                val subUrl = joData.optString("url")
                                val subButton = joData.optString("button")
                                extraButtonList.add(AuthV4MaintenanceExtraButton(subActionType, subUrl, subButton))
                            }
                        }
                        maintenanceExtraButtonList = extraButtonList
                    }
                }

                maintenanceInfoList += if (maintenanceExtraButtonList != null) {
                    AuthV4MaintenanceInfo(type, title, message, button, actionType, url, remainingTime, startDate, endDate, maintenanceExtraButtonList)
                } else {
                    AuthV4MaintenanceInfo(type, title, message, button, actionType, url, remainingTime, startDate, endDate)
                }
            } catch (e: Exception) {
                LoggerImpl.w("ResponseProvisionMaintenance data exception: $e")
            }
        }

        return maintenanceInfoList
    }

    /**
     * Blacklist
     */
    /** The self-deactivation page that the terms page may lead to. */
    internal fun makeSelfInactivateUrl(): String = UrlManager.Membership.selfDeactivate

    internal fun blacklist(
        playerInfo: PlayerInfo?,
        callback: (resultAPI: ResultAPI, blacklist: Blacklist?, maintenanceInfo: AuthV4MaintenanceInfo?) -> Unit
    ) {
        // Each builder fills parameters inside a try. If a setParam throws, the error is only
        // logged, and the request is still sent with whatever parameters were set before the
        // failure.
        val protocol = Protocol(AuthV4NetworkBlacklistInlinedInvokeClosure)

        // The stored device id is read as is and may be null when none has been saved.
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            // The SDK version is sent as a string literal here and in most builders.
            // getAuthIdpToken and getAuthIdp send Configuration.sdkVersion instead.
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

            // player and header
            if (playerInfo != null) {
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] blacklist Exception: $e")
        }

        // The reply is delivered to callback through this closure, which receives the blacklist
        // data and maintenance info described in the callback type.
        protocol.request(AuthV4NetworkBlacklistClosure(callback))
    }

    /**
     * Connect
     */
    internal fun connect(
        playerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        callback: (resultAPI: ResultAPI, connect: Connect?, playerInfo: PlayerInfo?) -> Unit
    ) {
        // No Protocol is built here. Parameter building and the request both happen inside the
        // closure on the IO dispatcher, so connect returns without waiting for the server.
        CoroutineScope(ioDispatcher).launch(block = AuthV4NetworkConnectClosure(provider, playerInfo, callback))
    }

    /**
     * Custom auth connect
     */
    internal fun customAuthConnect(
        playerInfo: PlayerInfo,
        authKey: String,
        callback: (resultAPI: ResultAPI, result: CustomAuthConnect?, playerInfo: PlayerInfo?, loginToken: String?) -> Unit
    ) {
        // Links a custom auth key to an existing player. The player id and key go in the body and
        // the player token goes in the Authorization header.
        val protocol = Protocol(AuthV4NetworkCustomAuthConnectInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            // This call sends the configured country setting, not the device country that most
            // other builders use.
            protocol.setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // body
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_custom_auth_key, authKey)
            // header
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)

        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] customAuthConnect Exception: $e")
        }

        protocol.request(AuthV4NetworkCustomAuthConnectClosure(callback))
    }

    /**
     * Disconnect
     */
    internal fun disconnect(playerInfo: PlayerInfo, providerInfo: ProviderInfo, callback: (resultAPI: ResultAPI, disconnect: Disconnect?) -> Unit) {
        // Unlinks one provider account from the player, identified by provider name, provider user
        // id and provider app id together with the player id.
        val protocol = Protocol(AuthV4NetworkDisconnectInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_id, providerInfo.providerName)
            protocol.setParam(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_idp_appid, providerInfo.providerAppId)

            // header
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] disconnect Exception: $e")
        }

        protocol.request(AuthV4NetworkDisconnectClosure(callback))
    }

    /**
     * Get idp uid
     */
    internal fun getIdpUid(playerInfo: PlayerInfo, providerType: ProviderType, providerUserIds: String, callback: (resultAPI: ResultAPI, getIdpUid: GetIdpUid?, resultData: HashMap<String, Long>?) -> Unit) {
        // Looks up ids for provider users. providerUserIds is sent verbatim as a single
        // idp_user_id value, and the callback gets a map of String to Long built by the closure.
        val protocol = Protocol(AuthV4NetworkGetIdpUidInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_idp_id, providerType.value)
            protocol.setParam(HiveKeys.KEY_idp_user_id, providerUserIds)

            // header
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getIdpUid Exception: $e")
        }

        protocol.request(AuthV4NetworkGetIdpUidClosure(callback))
    }

    /**
     * Get policy
     */
    internal fun getPolicy(playerInfo: PlayerInfo, policyType: String, callback: (resultAPI: ResultAPI, getPolicy: GetPolicy?) -> Unit) {
        // Sends only the app id, player id and policy type plus the token. No device fields are
        // included.
        val protocol = Protocol(AuthV4NetworkGetPolicyInlinedInvokeClosure)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_policy_type, policyType)

            // header
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getPolicy Exception: $e")
        }

        protocol.request(AuthV4NetworkGetPolicyClosure(callback))
    }

    /**
     * Holder for a CountDownLatch that callers can set and await. It starts null and has no
     * synchronization of its own.
     */
    internal object GetIdpUidCountDown {
        var loopLatch: CountDownLatch? = null
    }

    /**
     * Idp
     */
    internal suspend fun idp(): Triple<ResultAPI, Idp, ArrayList<ProviderType>> {
        // Suspends until the provider list request completes, then returns the mapped result, the
        // raw protocol and the recognised provider types. The saved agreement data must be a JSON
        // array string. If it is blank or does not parse, JSON null is sent for the agreement.
        val protocol = Protocol(AuthV4NetworkIdpInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        var jsonArray: JSONArray? = null
        try {
            if (!agreedData.isNullOrBlank()) {
                jsonArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w(com.galvivo.AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // JSONObject.NULL keeps the agreement key in the request with an explicit null instead
            // of leaving it out.
            protocol.setParam(HiveKeys.KEY_agreement, jsonArray ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] idp Exception: $e")
        }

        val idp = protocol.request()
        val idpList = arrayListOf<ProviderType>()
        // The list is filled only when response.isSuccess holds, and that check is separate from
        // the server code mapping done on return. For example, with data [{"idp_id":"x"}, {}] the
        // second element throws on getString and is logged. The first is added only if
        // getProviderType knows "x"; unknown ids are dropped without a log.
        if (idp.response.isSuccess) {
            idp.response.data?.let { dataJSONArray ->
                val length = dataJSONArray.length()
                for (i in 0 until length) {
                    try {
                        val jo = dataJSONArray.getJSONObject(i)
                        val idpID = jo.getString("idp_id")
                        ProviderType.getProviderType(idpID)?.let { idpList += it }
                    } catch (e: Exception) {
                        LoggerImpl.w("invalid provider info. : $dataJSONArray")
                    }
                }
            }
        }

        return Triple(toResultAPI(idp.response), idp, idpList)
    }

    /**
     * Select idp
     */
    internal fun selectIdp(
        playerInfo: PlayerInfo,
        conflictPlayer: PlayerInfo,
        providerInfo: ProviderInfo,
        callback: (resultAPI: ResultAPI, select: SelectIdp?, playerInfo: PlayerInfo?) -> Unit
    ) {
        // Resolves a conflict between the signed-in player and another player tied to the same
        // provider account. The current player's fields go at the top level, and the conflicting
        // player goes as a nested object that reuses the same provider name and user id.
        val protocol = Protocol(AuthV4NetworkSelectIdpInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_idp_id, providerInfo.providerName)
            protocol.setParam(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)

            // player
            val conflictPlayerJo = JSONObject().apply {
                put(HiveKeys.KEY_player_id, conflictPlayer.playerId)
                put(HiveKeys.KEY_idp_id, providerInfo.providerName)
                put(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
            }
            protocol.setParam(HiveKeys.KEY_player, conflictPlayerJo)

            // header
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] selectIdp Exception: $e")
        }

        // playerInfo is passed to the closure as well, so the callback can be given player info
        // alongside the reply.
        protocol.request(AuthV4NetworkSelectIdpClosure(callback, playerInfo))
    }

    /**
     * Sign-in
     */
    internal fun signIn(recaptchaToken: String?, callback: (resultAPI: ResultAPI, signIn: SignIn?, playerInfo: PlayerInfo?) -> Unit) {
        // Guest-style sign-in with no player or token. The recaptcha token may be null and is
        // passed through unchanged.
        val protocol = Protocol(AuthV4NetworkSignInInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var jsonArray: JSONArray? = null
        try {
            if (!agreedData.isNullOrBlank()) {
                jsonArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w("agreed data parse exception: $e")
        }

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_agreement, jsonArray ?: JSONObject.NULL)
            // A null recaptchaToken is handed to setParam unchanged. How it is encoded depends on
            // Protocol.
            protocol.setParam(HiveKeys.KEY_recaptcha_token, recaptchaToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] agreement Exception: $e")
        }

        protocol.request(AuthV4NetworkSignInClosure(callback))
    }

    /**
     * Sign-in idp
     */
    internal fun signInIdp(
        provider: AuthV4ProviderAdapter,
        player: String,
        callback: (resultAPI: ResultAPI, signInIdp: SignInIdp?, playerInfo: PlayerInfo?) -> Unit
    ) {
        // Like connect: everything, including the request, runs in a closure on the IO dispatcher,
        // and this call returns at once.
        CoroutineScope(ioDispatcher).launch(block = AuthV4NetworkSignInIdpClosure(provider, player, callback))
    }

    /**
     * Custom auth sign-in idp
     */
    internal fun customAuthSignInIdp(
        authKey: String,
        player: String,
        callback: (resultAPI: ResultAPI, result: CustomAuthSignInIdp?, playerInfo: PlayerInfo?, loginToken: String?) -> Unit
    ) {
        // Signs in with a custom auth key. The player string is sent verbatim as the player
        // parameter, and the saved agreement array (or JSON null) goes with it.
        val protocol = Protocol(AuthV4NetworkCustomAuthSignInIdpInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var jsonArray: JSONArray? = null
        try {
            if (!agreedData.isNullOrBlank()) {
                jsonArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w(com.galvivo.AuthV4.TAG, "agreed data parse exception: $e")
        }

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // body
            protocol.setParam(HiveKeys.KEY_custom_auth_key, authKey)
            protocol.setParam(HiveKeys.KEY_agreement, jsonArray ?: JSONObject.NULL)
            protocol.setParam(HiveKeys.KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] customAuthSignIn Exception: $e")
        }

        protocol.request(AuthV4NetworkCustomAuthSignInIdpClosure(callback))
    }

    /**
     * Check Gamer ID
     */
    internal fun isGamerId(provider: AuthV4ProviderAdapter, callback: (resultAPI: ResultAPI, isGamerId: Boolean?, userId: String?, idpCode: String?) -> Unit) {
        // Provider-based check: sends the provider type value and the provider's current user id,
        // with no auth key.
        isGamerId(provider.idpType.value, provider.userId, null, callback)
    }

    /**
     * Key-based check: named arguments leave the provider id and user id null, so only the auth
     * key is added to the body.
     */
    internal fun isGamerId(authKey: String, callback: (resultAPI: ResultAPI, isGamerId: Boolean?, userId: String?, idpCode: String?) -> Unit) {
        isGamerId(idpId = null, idpUserId = null, authKey = authKey, callback = callback)
    }

    /**
     * Asks whether an account is a gamer id, using whichever identifiers are given. Only non-blank
     * optional values are added, so with every optional value blank just the app id and the
     * configured country are sent. No token header is set.
     */
    private fun isGamerId(idpId: String?, idpUserId: String?, authKey: String?, callback: (resultAPI: ResultAPI, isGamerId: Boolean?, userId: String?, idpCode: String?) -> Unit) {
        val protocol = Protocol(AuthV4NetworkIsGamerIdInlinedInvokeClosure)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
            // body
            if (!idpId.isNullOrBlank()) {
                protocol.setParam(HiveKeys.KEY_idp_id, idpId)
            }
            if (!idpUserId.isNullOrBlank()) {
                protocol.setParam(HiveKeys.KEY_idp_user_id, idpUserId)
            }
            if (!authKey.isNullOrBlank()) {
                protocol.setParam(HiveKeys.KEY_custom_auth_key, authKey)
            }
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] isGamerId Exception: $e")
        }

        protocol.request(AuthV4NetworkIsGamerIdClosure(callback))
    }

    /**
     * Get Auth token
     */
    fun getAuthIdpToken(idpType: ProviderType, code: String, redirectUri: String?, callback: (resultAPI: ResultAPI, userId: String?, token: String?) -> Unit) {
        // Exchanges a provider authorization code, with an optional redirect URI, for the user id
        // and token that the closure passes to callback. Unlike the internal builders, this one is
        // public.
        val protocol = Protocol(AuthV4NetworkGetAuthIdpTokenInlinedInvokeClosure)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
            // body
            protocol.setParam(HiveKeys.KEY_idp_code, code)
            protocol.setParam(HiveKeys.KEY_idp_id, idpType.value)
            protocol.setParam(HiveKeys.KEY_redirect_uri, redirectUri)

        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getAuthIdpToken Exception: $e")
        }

        protocol.request(AuthV4NetworkGetAuthIdpTokenClosure(callback))
    }

    /**
     * Get auth idp
     */
    internal fun getAuthIdp(idpType: ProviderType, userId: String, token: String, player: String, callback: (resultAPI: ResultAPI,
                                                                                                        updateTimestamp: Long?, gamerId: String?, authToken: String?, playerInfo: PlayerInfo?) -> Unit) {
        // Sends a provider user id, token and player string, and reports an update timestamp,
        // gamer id, auth token and player info through the callback.
        val protocol = Protocol(AuthV4NetworkGetAuthIdpInlinedInvokeClosure)

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            protocol.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_gameLanguage, ConfigurationImpl.hiveLanguage)
            // body
            protocol.setParam(HiveKeys.KEY_idp_user_id, userId)
            protocol.setParam(HiveKeys.KEY_idp_id, ProviderType.SIGNIN_APPLE.value)
            protocol.setParam(HiveKeys.KEY_idp_token, token)
            protocol.setParam(HiveKeys.KEY_player, player)

        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] getAuthIdp Exception: $e")
        }

        protocol.request(AuthV4NetworkGetAuthIdpClosure(callback))
    }

    /**
     * Builds a JSON body for a web view post instead of a Protocol request, so nothing is sent
     * here. The os value is a fixed literal, not Platform.getPlatform(). idp_user_id is left out
     * when blank, but the signature is always included.
     */
    internal fun getGamerIdWebViewPostData(idpUserId: String, signature: String): JSONObject {
        val body = JSONObject().putCI()

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

        // param
        body.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        body.put(HiveKeys.KEY_did, did)
        body.put(HiveKeys.KEY_sdk_version, "4.24.2.0")
        body.put(HiveKeys.KEY_os_version, Android.OSVersion)
        body.put(HiveKeys.KEY_os, "A")
        body.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
        body.put(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
        body.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)

        // body
        if (idpUserId.isNotBlank()) {
            body.put(HiveKeys.KEY_idp_user_id, idpUserId)
        }
        body.put(HiveKeys.KEY_signature, signature)

        return body
    }

    /**
     * Sign in player
     */
    internal fun signInPlayer(playerInfo: PlayerInfo, callback: (resultAPI: ResultAPI, signInPlayer: SignInPlayer?, playerInfo: PlayerInfo?) -> Unit) {
        // Signs in an existing player with the stored agreement data. The closure receives the
        // protocol itself as well as playerInfo, so it can read request details when handling the
        // reply.
        val protocol = Protocol(AuthV4NetworkSignInPlayerInlinedInvokeClosure)

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        var jsonArray: JSONArray? = null
        try {
            if (!agreedData.isNullOrBlank()) {
                jsonArray = JSONArray(agreedData)
            }
        } catch (e: Exception) {
            LoggerImpl.w("agreed data parse exception: $e")
        }

        try {
            // param
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, did)
            protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
            protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_agreement, jsonArray ?: JSONObject.NULL)

            // header
            protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] authSignInPlayer Exception: $e")
        }

        protocol.request(AuthV4NetworkSignInPlayerClosure(protocol, callback, playerInfo))
    }

    /**
     * Request hivetalk plus login token info
     */
    internal fun getHiveTalkPlusLoginToken(playerInfo: PlayerInfo, callback: (resultAPI: ResultAPI, hiveTalkPlusLoginToken: String?) -> Unit) {
        // No try block here: an exception from setParam reaches the caller and the request is not
        // sent. The app id comes from Configuration and the device id from playerInfo, not from
        // the stored property.
        val protocol = Protocol(AuthV4NetworkGetHiveTalkPlusLoginTokenInlinedInvokeClosure)

        // param
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_did, playerInfo.did)
        protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
        // header
        protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)

        // start
        protocol.request(AuthV4NetworkGetHiveTalkPlusLoginTokenClosure(callback))
    }

    /**
     * Player Delete
     */
    internal fun playerDelete(playerInfo: PlayerInfo, callback: (resultAPI: ResultAPI, result: PlayerDelete?) -> Unit) {
        // Same minimal pattern as the token request above: app id, the player's own device id and
        // player id, plus the token header. Any exception before request propagates to the caller.
        val protocol = Protocol(AuthV4NetworkPlayerDeleteInlinedInvokeClosure)
        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_did, playerInfo.did)
        protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
        // header
        protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        // start
        protocol.request(AuthV4NetworkPlayerDeleteClosure(callback))
    }

    /**
     * ProfileApi...
     */
    internal object ProfileApi {
        /**
         * Get player
         */
        internal fun getPlayer(playerIdList: ArrayList<Long>, callback: (resultAPI: ResultAPI, data: ArrayList<ProfileInfo>?) -> Unit) {
            // Fetches profiles for several players. The ids are sent as a JSON array under the
            // player_id key, and an empty list sends []. No token header is set.
            val protocol = Protocol(AuthV4NetworkProfileApiGetPlayerInlinedInvokeClosure)

            val jsonArray = JSONArray()
            try {
                for (playerId in playerIdList) {
                    // JSONArray.put with a Long boxes the id as a number, so the server receives
                    // numeric ids, not strings.
                    jsonArray.put(playerId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_player_id, jsonArray)
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] getPlayer Exception: $e")
            }

            protocol.request(AuthV4NetworkProfileApiGetPlayerClosure(callback))
        }

        /**
         * Upload
         */
        internal fun upload(playerInfo: PlayerInfo, providerName: String, profileImageUrl: String, profileName: String, callback: (resultAPI: ResultAPI, upload: Upload?) -> Unit) {
            // Updates the player's profile for a provider, using an image URL and display name.
            val protocol = Protocol(AuthV4NetworkProfileApiUploadInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
                protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                protocol.setParam(HiveKeys.KEY_idp_id, providerName)
                protocol.setParam(HiveKeys.KEY_profile_img, profileImageUrl)
                protocol.setParam(HiveKeys.KEY_profile_name, profileName)

                // header
                protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] upload Exception: $e")
            }

            protocol.request(AuthV4NetworkProfileApiUploadClosure(callback))
        }

        /**
         * Upload file
         */
        internal fun uploadFile(
            playerInfo: PlayerInfo,
            providerName: String,
            profileImageData: ByteArray,
            profileName: String,
            callback: (resultAPI: ResultAPI, uploadFile: UploadFile?) -> Unit
        ) {
            // Like upload, but sends the image bytes themselves.
            val protocol = Protocol(AuthV4NetworkProfileApiUploadFileInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            // Base64 encode
            val imageData = Base64.encodeToString(profileImageData, Base64.CRLF)

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
                protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                protocol.setParam(HiveKeys.KEY_idp_id, providerName)
                protocol.setParam(HiveKeys.KEY_image_data, imageData)
                protocol.setParam(HiveKeys.KEY_profile_name, profileName)

                // header
                protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w("[ProfileNetwork] uploadFile Exception: $e")
            }

            protocol.request(AuthV4NetworkProfileApiUploadFileClosure(callback))
        }
    }

    /**
     * Provision...
     */
    internal object Provision {
        /**
         * Add download
         */
        internal fun addDownload(): Protocol<AddDownload> {
            // Only builds the request: the configured Protocol is returned unsent, so the caller
            // chooses when and how to call request. The referrer is read once up front and may be
            // whatever AnalyticsReferrerSender currently holds.
            val method = Protocol(AuthV4NetworkProvisionAddDownloadInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val referrer = AnalyticsReferrerSender.referrer

            try {
                // param
                method.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                method.setParam(HiveKeys.KEY_did, did)
                method.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                method.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                method.setParam(HiveKeys.KEY_os, Platform.getPlatform())
                method.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                method.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                method.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                method.setParam(HiveKeys.KEY_country, Android.getCountry())
                method.setParam(HiveKeys.KEY_language, Android.getLanguage())
                method.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                method.setParam(HiveKeys.KEY_referrer, referrer)

                // module_version is a nested object. ModuleChecker is given jo before jo is
                // attached, and only what jo holds at that point is sent.
                val jo = JSONObject().apply {
                    put(HiveKeys.KEY_hivev4, "4.24.2.0")
                    put(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
                    put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                    put(HiveKeys.KEY_track, Configuration.trackVersion)
                }

                // Hive module version info
                ModuleChecker.includeJsonDataHiveModuleVersionInfo(jo)

                method.setParam(HiveKeys.KEY_module_version, jo)

                method.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] addDownload Exception: $e")
            }

            return method
        }

        /**
         * Add set information
         */
        internal suspend fun addSetInfo(playerInfo: PlayerInfo): ResultAPI {
            // Sends the player's set-info with the stored agreement data. device and download are
            // sent explicitly as JSON null. Only the mapped ResultAPI is returned, and the
            // response object is discarded.
            val protocol = Protocol(AuthV4NetworkProvisionAddSetInfoInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var jsonArray: JSONArray? = null
            try {
                if (!agreedData.isNullOrBlank()) {
                    jsonArray = JSONArray(agreedData)
                }
            } catch (e: Exception) {
                LoggerImpl.w("agreed data parse exception: $e")
            }

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)

                protocol.setParam(HiveKeys.KEY_device, JSONObject.NULL)
                protocol.setParam(HiveKeys.KEY_download, JSONObject.NULL)

                // body
                protocol.setParam(HiveKeys.KEY_agreement, jsonArray ?: JSONObject.NULL)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] addSetInfo Exception: $e")
            }

            val addSetInfo = protocol.request()
            return toResultAPI(addSetInfo.response)

        }

        /**
         * Get agreement
         */
        internal suspend fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>> {
            // Requests agreement data. On a mapped success it also parses any maintenance entries,
            // and it returns the result, the protocol and the list. The list stays empty when the
            // call fails or the response has no maintenance array.
            val protocol = Protocol(AuthV4NetworkProvisionGetAgreementInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var jsonArray: JSONArray? = null
            try {
                if (!agreedData.isNullOrBlank()) {
                    jsonArray = JSONArray(agreedData)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAgreement agreed data parse exception: $e")
            }

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                // The presence flag comes from internalGetMobileDeviceNumber, while the value sent
                // just below comes from getMobileDeviceNumber, so the two are read through
                // different getters.
                protocol.setParam(HiveKeys.KEY_is_exist_mdn, !Android.internalGetMobileDeviceNumber().isNullOrBlank())

                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                // body
                protocol.setParam(HiveKeys.KEY_agreement, jsonArray ?: JSONObject.NULL)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getAgreement Exception: $e")
            }

            val getAgreement = protocol.request()

            var resultApi = toResultAPI(getAgreement.response)
            var maintenanceInfoList = arrayListOf<AuthV4MaintenanceInfo>()
            if (resultApi.isSuccess) {
                // If parsing throws, the success result is replaced by -8 InvalidResponseData. The
                // full response text goes into the message and into one log call, while the second
                // log call gets only the exception.
                try {
                    getAgreement.response.maintenanceInfoJsonArray?.let {
                        maintenanceInfoList = getAgreement.response.getMaintenanceInfoList(it)
                    }
                } catch (e: Exception) {
                    val message = "[AuthV4Network] getAgreement response Exception: $e, \n${getAgreement.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("[AuthV4Network] getAgreement response Exception: $e")

                    resultApi = ResultAPI(
                        -8,
                        Code.AuthV4InvalidResponseData,
                        "invalid GetAgreement data: $message"
                    )
                }
            }

            return Triple(resultApi, getAgreement, maintenanceInfoList)
        }

        /**
         * Determine the base player
         */
        internal suspend fun agreementDetermineBasePlayer(playerInfo: PlayerInfo): Pair<ResultAPI, AgreementDetermineBasePlayer> {
            // Sends the stored agreement data with the player's credentials. The mapped result and
            // the protocol are returned as a pair, with no maintenance parsing.
            val protocol = Protocol(AuthV4NetworkProvisionAgreementDetermineBasePlayerInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            var jsonArray: JSONArray? = null
            try {
                if (!agreedData.isNullOrBlank()) {
                    jsonArray = JSONArray(agreedData)
                }
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer agreed data parse exception: $e")
            }

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)

                // body
                protocol.setParam(HiveKeys.KEY_agreement, jsonArray ?: JSONObject.NULL)

                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
                protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                // header
                protocol.setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] agreementDetermineBasePlayer Exception: $e")
            }

            val agreementDetermineBasePlayer = protocol.request()
            val resultApi = toResultAPI(agreementDetermineBasePlayer.response)
            return Pair(resultApi, agreementDetermineBasePlayer)
        }

        /**
         * Get blocked country
         */
        internal suspend fun getBlockedCountry(): Triple<ResultAPI, GetBlockedCountry, ArrayList<AuthV4MaintenanceInfo>> {
            // Checks whether the current country is blocked, sending a local-time timestamp and
            // offset, and parses maintenance entries on success just as getAgreement does.
            val protocol = Protocol(AuthV4NetworkProvisionGetBlockedCountryInlinedInvokeClosure)

            Property.INSTANCE.getValue(AuthV4Keys.DID)

            // Timestamp math: with a +9h zone the offset is 32_400_000 ms, so the sent timestamp
            // is (now + 32_400_000) / 1000, local wall-clock seconds, and timezone_offset is
            // 32400. A -5h zone gives -18000. getOffset uses the current instant, so daylight
            // saving is included.
            val timestamp = System.currentTimeMillis()
            // time offset
            val zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) // unit: msec
            val currentTimestamp = timestamp + zoneOffset // unit: msec

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_timestamp, currentTimestamp / 1000L) // unit: sec
                protocol.setParam(HiveKeys.KEY_timezone_offset, zoneOffset / 1000)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
            }

            val getBlockedCountry = protocol.request()
            var resultApi = toResultAPI(getBlockedCountry.response)
            var maintenanceInfoList = arrayListOf<AuthV4MaintenanceInfo>()
            if (resultApi.isSuccess) {
                try {
                    getBlockedCountry.response.getMaintenanceInfoJSONArray()?.let {
                        maintenanceInfoList = getBlockedCountry.response.getMaintenanceInfoList(it)
                    }
                } catch (e: Exception) {
                    val message = "ResponseProvisionGetBlockedCountry Exception: $e, \n${getBlockedCountry.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("ResponseProvisionGetBlockedCountry Exception: $e")

                    resultApi = ResultAPI(
                        -8,
                        Code.AuthV4InvalidResponseData,
                        "invalid GetBlockedCountry data: $message"
                    )
                }
            }

            return Triple(resultApi, getBlockedCountry, maintenanceInfoList)
        }

        /**
         * Get maintenance
         */
        internal fun getMaintenance(callback: (resultAPI: ResultAPI, getMaintenance: GetMaintenance?, maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>?) -> Unit) {
            // Callback form of the maintenance check. It sends app version, server id, device
            // country and language, and the same local timestamp and offset pair as
            // getBlockedCountry.
            val protocol = Protocol(AuthV4NetworkProvisionGetMaintenanceInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            val timestamp = System.currentTimeMillis()
            val zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) // unit: msec
            val currentTimestamp = timestamp + zoneOffset // unit: msec

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_language, Android.getLanguage())
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_timestamp, currentTimestamp / 1000L) // unit: sec
                protocol.setParam(HiveKeys.KEY_timezone_offset, zoneOffset / 1000)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMaintenance Exception: $e")
            }

            protocol.request(AuthV4NetworkProvisionGetMaintenanceClosure(callback))
        }

        /**
         * Integration
         */
        internal suspend fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>> {
            // Main provisioning call. It sends device, ad and download data, replays cached data
            // when offline mode is on and the network is unreachable, and parses maintenance
            // entries. Each success, cached or not, is written back to Property for later offline
            // use.
            val protocol = Protocol(AuthV4NetworkProvisionIntegrationInlinedInvokeClosure)

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            val timeOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())

            val osApi = Android.OSVersionCode
            // The flag is stored as a string. toBoolean is true only for "true", ignoring case, so
            // a missing value falls back to "false" and agreement data is sent.
            val sentBeforeLogin = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false").toBoolean()
            var agreementData: JSONArray? = null
            if (!sentBeforeLogin) {
                val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
                try {
                    if (!agreedData.isNullOrBlank()) {
                        agreementData = JSONArray(agreedData)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("agreed data parse exception: $e")
                    agreementData = null
                }
            }

            val referrer = AnalyticsReferrerSender.referrer
            var downloadData: JSONObject? = JSONObject()
            // Download data is built only when checkDownload(false) passes. If any step throws, it
            // becomes null, and null is sent as JSON null below.
            if (AuthV4Verifier.checkDownload(false)) {
                try {
                    downloadData?.put(HiveKeys.KEY_referrer, referrer)
                    downloadData?.put(HiveKeys.KEY_is_hack, AuthV4Verifier.isRooting)
                    downloadData?.put(HiveKeys.KEY_emulator, AuthV4Verifier.emulator)

                    val jo = JSONObject().apply {
                        put(HiveKeys.KEY_hivev4, "4.24.2.0")
                        put(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
                        put(HiveKeys.KEY_build_time, Configuration.sdkBuildTime)
                        put(HiveKeys.KEY_track, Configuration.trackVersion)
                    }

                    // Hive module version info
                    ModuleChecker.includeJsonDataHiveModuleVersionInfo(jo)

                    downloadData?.put(HiveKeys.KEY_module_version, jo)
                } catch (e: Exception) {
                    e.printStackTrace()
                    downloadData = null
                }
            } else {
                downloadData = null
            }

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
                protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                // An API level of 0 is sent as JSON null instead of the number 0.
                protocol.setParam(HiveKeys.KEY_os_api_level, if (osApi == 0) JSONObject.NULL else osApi)
                protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                protocol.setParam(HiveKeys.KEY_android_id, Android.getAndroidId())

                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_timezone_offset, timeOffset / 1000)
                // body
                protocol.setParam(HiveKeys.KEY_agreement, agreementData ?: JSONObject.NULL)
                protocol.setParam(HiveKeys.KEY_download, downloadData ?: JSONObject.NULL)

                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] integration Exception: $e")
            }

            val integration = protocol.request()
            var resultApi = toResultAPI(integration.response)

            // Checking offline mode
            if (integration.response.result.code == Result.Code.NotConnected && Configuration.isOfflineMode) {
                // Offline fallback applies only to a NotConnected transport result with offline
                // mode on and a cached copy present. The result is reset to a default ResultAPI
                // and the cached JSON replaces the response data, so later steps read it as if it
                // came from the server. runCatching swallows a bad cache, leaving the network
                // error in place.
                runCatching {
                    val dataJsonString = Property.INSTANCE.getValue(AuthV4Keys.OFFLINE_PROVISION_INTEGRATION_DATA)
                    if (dataJsonString != null) {
                        val dataJsonObject = JSONObject(dataJsonString)
                        LoggerImpl.d("[AuthV4Network] integration Activate Offline Mode.")

                        // Overwrite result value
                        resultApi = ResultAPI()

                        // Overwrite data value
                        integration.response.setData(dataJsonObject)
                    }
                }
            }

            var maintenanceInfoList = arrayListOf<AuthV4MaintenanceInfo>()
            // On success the maintenance list is parsed and the response data is saved. Replayed
            // cached data is saved again unchanged. writeProperties persists the value beyond this
            // process.
            if (resultApi.isSuccess) {
                try {
                    // maintenance
                    integration.response.getMaintenanceInfoJSONArray()?.let {
                        maintenanceInfoList = integration.response.getMaintenanceInfoList(it)
                    }

                    // Save data for offline mode
                    val dataJsonObject = integration.response.getDataJSONObject()
                    if (dataJsonObject != null) {
                        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_PROVISION_INTEGRATION_DATA, dataJsonObject.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } catch (e: Exception) {
                    val message = "[AuthV4Network] integration response Exception: $e, \n${integration.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("[AuthV4Network] integration response Exception: $e")

                    resultApi = ResultAPI(
                        -8,
                        Code.AuthV4InvalidResponseData,
                        "invalid integration data: $message"
                    )
                }
            }

            return Triple(resultApi, integration, maintenanceInfoList)
        }

        /**
         * GetMetadataInitInteraction
         */
        internal suspend fun getMetadataInitInteraction(forceReload: Boolean = false): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>> {
            // Fetches init metadata in the same way as integration. forceReload turns off the
            // offline cache fallback, and a successful reply also becomes Configuration.metaData
            // as well as the cached copy.
            val protocol = Protocol(AuthV4NetworkProvisionGetMetadataInitInteractionInlinedInvokeClosure)

            val timestamp = System.currentTimeMillis()
            val zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) // unit: msec
            val currentTimestamp = timestamp + zoneOffset // unit: msec

            try {
                // param
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
                protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_device_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_timestamp, currentTimestamp / 1000L) // unit: sec
                protocol.setParam(HiveKeys.KEY_timezone_offset, zoneOffset / 1000)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] getMetadataInitInteraction Exception: $e")
            }

            val getMetadataInitInteraction = protocol.request()
            var resultApi = toResultAPI(getMetadataInitInteraction.response)

            // Checking offline mode
            if (getMetadataInitInteraction.response.result?.code == Result.Code.NotConnected && Configuration.isOfflineMode && !forceReload) {
                // Runs only when not forcing a reload. A missing or unparsable cache leaves the
                // NotConnected result as the outcome.
                runCatching {
                    val dataJsonString = Property.INSTANCE.getValue(AuthV4Keys.OFFLINE_PROVISION_METADATA)
                    if (dataJsonString != null) {
                        val dataJsonObject = JSONObject(dataJsonString)
                        LoggerImpl.d("[AuthV4Network] getMetadataInitInteraction Activate Offline Mode.")

                        // Overwrite result value
                        resultApi = ResultAPI()

                        // Overwrite data value
                        getMetadataInitInteraction.response.setData(dataJsonObject)
                    }
                }
            }

            var maintenanceInfoList = arrayListOf<AuthV4MaintenanceInfo>()
            if (resultApi.isSuccess) {
                try {
                    // maintenance
                    getMetadataInitInteraction.response.getMaintenanceInfoJSONArray()?.let {
                        maintenanceInfoList = getMetadataInitInteraction.response.getMaintenanceInfoList(it)
                    }

                    // Save data for offline mode
                    val dataJsonObject = getMetadataInitInteraction.response.getDataJSONObject()
                    if (dataJsonObject != null) {
                        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_PROVISION_METADATA, dataJsonObject.toString())
                        Property.INSTANCE.writeProperties()

                        // Configuration.metaData is updated only when data is present and saving
                        // succeeded. A parse failure earlier in this block leaves the previous
                        // metadata in place.
                        Configuration.metaData = dataJsonObject
                    }
                } catch (e: Exception) {
                    val message = "ResponseProvisionGetMetaData maintenance Exception: $e, \n${getMetadataInitInteraction.response}"
                    LoggerImpl.wL(message)
                    LoggerImpl.wR("ResponseProvisionGetMetaData maintenance Exception: $e")

                    resultApi = ResultAPI(
                        -8,
                        Code.AuthV4InvalidResponseData,
                        "invalid GetMetaData data: $message"
                    )
                }
            }

            return Triple(resultApi, getMetadataInitInteraction, maintenanceInfoList)
        }

        /**
         * metadata
         */
        fun getMetadataInitInteraction(forceReload: Boolean = false, callback: (resultAPI: ResultAPI, getMetadataInitInteraction: MetadataInitInteraction?) -> Unit) {
            // Callback form: runs the suspend fetch on the IO dispatcher through a closure and
            // reports the result and protocol to callback. It returns before the request finishes.
            CoroutineScope(AuthV4Network.ioDispatcher).launch(block = AuthV4NetworkProvisionGetMetadataInitInteractionClosure3(forceReload, callback))
        }

        /**
         * Sends a billing-notice request at most once per type for the lifetime of this object.
         * Out-of-range types and types already sent return a default ResultAPI without any
         * request.
         */
        internal fun noticePopupSettleBill(noticeType: Int): ResultAPI {
            if (noticeType !in 1..4) {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, out of range value(noticeType:$noticeType")
                return ResultAPI()
            }
            if (AuthV4Network.noticePopupSettleBillReqResult.getValue(noticeType)) {
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, already requested(noticeType:$noticeType")
                return ResultAPI()
            }

            val protocol = Protocol(AuthV4NetworkProvisionNoticePopupSettleBillInlinedInvokeClosure)
            // Network retry is turned off, so one failed attempt is returned as is. The flag stays
            // false and a later call will try again.
            protocol.setRetryNetwork(false) // No need to retry network

            // When no serialized player is stored, player_id is sent as 0. An empty or missing
            // device id is sent as "0".
            val playerInfo = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID).let { if (it.isNullOrEmpty()) "0" else Property.INSTANCE.getValue(AuthV4Keys.DID) }

            val timestamp = System.currentTimeMillis()
            val zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) // unit: msec
            val currentTimestamp = timestamp + zoneOffset // unit: msec

            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                if (playerInfo == null) {
                    protocol.setParam(HiveKeys.KEY_player_id, 0)
                } else {
                    protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
                }
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                protocol.setParam(HiveKeys.KEY_notice_type, noticeType)
                protocol.setParam(HiveKeys.KEY_sdk_version, "4.24.2.0")
                protocol.setParam(HiveKeys.KEY_interface_version, Configuration.interfaceVersion)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                protocol.setParam(HiveKeys.KEY_hive_country, ConfigurationImpl.hiveCountry)
                protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                protocol.setParam(HiveKeys.KEY_timestamp, currentTimestamp / 1000L) // unit: sec
                protocol.setParam(HiveKeys.KEY_timezone_offset, zoneOffset / 1000)
                protocol.setParam(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthV4Network] noticePopupSettleBill Exception: $e")
            }

            // Only a mapped success marks the type as sent. For example, a 7xxx invalid-session
            // reply leaves the flag false for the next call.
            val resultApi = toResultAPI(protocol.request().response)

            if (resultApi.isSuccess) {
                AuthV4Network.noticePopupSettleBillReqResult[noticeType] = true
                LoggerImpl.d("[AuthV4Network] noticePopupSettleBill, noticeType($noticeType) set true")
            }

            return resultApi
        }

    }
}
