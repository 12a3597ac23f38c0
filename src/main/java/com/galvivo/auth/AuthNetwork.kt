/*
 * Builds the request objects for the device-registration and login server calls. Each method
 * creates a Protocol typed by its expected response and fills its parameters from values stored in
 * Property (device id, guest and account vid, session keys, agreement data), from Android device
 * information and from configuration. Most methods return the unsent Protocol to the caller;
 * getWhiteListDomainByActiveUser, getNotice and referrer send it themselves and report through a
 * callback. Parameter filling sits in try/catch, so a throwing setParam stops the remaining
 * parameters and the request is still returned or sent. No field keeps state between calls; each
 * call re-reads the stored values, so they must be saved before the request is built.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.activeuser.Agreement
import com.galvivo.protocol.activeuser.Download
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser
import com.galvivo.protocol.activeuser.Referrer
import com.galvivo.protocol.activeuser.SessionLog
import com.galvivo.protocol.activeuser.UpdateDid
import com.galvivo.protocol.logincenter.GetUid
import com.galvivo.protocol.logincenter.GetVid
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.protocol.logincenter.Login
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.protocol.logincenter.PreLogin
import com.galvivo.protocol.logincenter.SignOut
import com.galvivo.protocol.logincenter.Update
import com.galvivo.social.SocialKeys
import com.galvivo.userengagement.appendQueryParameters
import java.util.ArrayList
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Groups the request builders into ActiveUser (device, session, agreement, notice and referrer
 * calls) and LoginCenter (vid/uid lookups and login, logout and sign-out calls); both nested
 * objects only build or send requests and keep no fields.
 */
internal object AuthNetwork {
    /**
     * Active User 관련 네트워크 API
     */
    internal object ActiveUser {
        /**
         * Builds the "download" request, which carries a full snapshot of app, device, advertising
         * and SDK version data, and returns it unsent. The versions object is filled in its own
         * try block, so a failure there only prints a stack trace and the request still carries
         * whatever entries were added before the failure.
         */
        fun download() : Protocol<Download> {
            val protocol = Protocol<Download>(AuthNetworkActiveUserDownloadInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val referrer = AnalyticsReferrerSender.referrer
            val versions = JSONObject()
            try {
                versions.put(HiveKeys.KEY_hivev4, "4.24.2.0")
                versions.put(HiveKeys.KEY_interface_version, com.galvivo.core.Configuration.interfaceVersion)
                versions.put(HiveKeys.KEY_build_time, com.galvivo.core.Configuration.sdkBuildTime)
                versions.put(HiveKeys.KEY_track, com.galvivo.core.Configuration.trackVersion)
                // ModuleChecker receives the same JSONObject that is later sent under
                // KEY_versions, so anything it puts into it goes out with this request.
                ModuleChecker.includeJsonDataHiveModuleVersionInfo(versions)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // set parameters
            try {
                // Parameters are set in sequence inside one try block: if, for example,
                // Android.getAdvertisingId() throws, the ad-tracking flag and zone are never set,
                // and the request is returned without them after a warning is logged.
                protocol.setParam(HiveKeys.KEY_api, "download")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                // The stored DID is sent even when it is null or blank; sessionLog, agreement,
                // getAgreement, getNotice and preLogin instead skip the key in that case.
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_device, Android.getDeviceModel())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                // This is sent as the string "1" or "0". The emulator flag on the next line is
                // passed as whatever Android.isEmulator() returns.
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
                // The whole JSONObject is passed as one parameter, so the versions go out as a
                // nested object, not as separate keys.
                protocol.setParam(HiveKeys.KEY_versions, versions)
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] download Exception: $e")
            }
            return protocol;
        }
        /**
         * Builds the "session_log" request from the session data saved in Property and returns it
         * unsent. The saved value is expected to be JSON array text; if it is missing or cannot be
         * parsed, the exception is swallowed and the sessions key is left out entirely.
         */
        fun sessionLog(): Protocol<SessionLog> {
            val protocol = Protocol<SessionLog>(AuthNetworkActiveUserSessionLogInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var sessions: JSONArray? = null
            try {
                // The value read here is the stored session JSON text itself, which is parsed
                // whole into the array below.
                val count = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                if (count != null) {
                    sessions = JSONArray(count)
                }
            } catch (e: Exception) {}

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_api, "session_log")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                // DID is added only when it is non-empty, so a device without a stored DID sends
                // just the api and appid keys, plus sessions if present.
                if (!StringUtil.isEmptyString(did)) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                if (sessions != null) {
                    protocol.setParam(HiveKeys.KEY_sessions, sessions)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] sessionLog Exception: $e")
            }
            return protocol
        }
        /**
         * Sends the "get_whitelist_domain" request right away and passes the result to the
         * callback through the closure. The request is sent even if building the parameters threw
         * partway.
         */
        fun getWhiteListDomainByActiveUser(callback: (Int, GetWhiteListDomainByActiveUser) -> Unit) {
            val protocol = Protocol<GetWhiteListDomainByActiveUser>(AuthNetworkActiveUserGetWhiteListDomainByActiveUserInlinedInvokeClosure)
            val nowTime = System.currentTimeMillis()
            val timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // The timestamp is epoch milliseconds shifted by the local zone offset. For example,
            // with now = 10,000,000 ms and a zone offset of +32,400,000 ms (UTC+9), timestamp =
            // 42,400,000 ms.
            val timestamp = nowTime + timeZoneOffset
            val sdkIntInt = Android.OSVersionCode
            // An API level of 0 is sent as JSON null rather than the number 0; any other value
            // goes out as an Int. updateDid sends the same level as a string instead.
            val sdkInt : Any = if (sdkIntInt == 0) JSONObject.NULL else sdkIntInt
            val interfaceVersion : String = "4.24.2.0"

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_api, "get_whitelist_domain")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
                protocol.setParam(HiveKeys.KEY_sdk_version, interfaceVersion)
                protocol.setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_os_api_level, sdkInt)
                // Both values go out in whole seconds, with the remainder dropped by integer
                // division: in the example above, the timestamp becomes 42,400 and the offset
                // becomes 32,400.
                protocol.setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, timeZoneOffset / 1000)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthNetwork] getWhiteListDomainWithActiveUser Exception: $e")
            }
            protocol.request(AuthNetworkActiveUserGetWhiteListDomainByActiveUserClosure(callback))

        }
        /**
         * Builds the "update_did" request and returns it unsent. It re-sends the stored DID with
         * the current device profile (Android id, model, OS, rooting and emulator flags,
         * advertising id, zone and country); the DID is sent even when null or blank.
         */
        fun updateDid(): Protocol<UpdateDid>  {
            val protocol = Protocol<UpdateDid>(AuthNetworkActiveUserUpdateDidInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_api, "update_did")
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_app_version, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform,  Platform.getPlatform())
                protocol.setParam( HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_android_id, Android.getAndroidId())
                protocol.setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                protocol.setParam(HiveKeys.KEY_device, Android.getDeviceModel())
                protocol.setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) "1" else "0")
                protocol.setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                protocol.setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                protocol.setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                protocol.setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                // The API level is converted to a string here, for example 33 becomes "33", unlike
                // the numeric or null value used by getWhiteListDomainByActiveUser.
                protocol.setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] updateDid Exception: $e")
            }
            return protocol;
        }
        /**
         * Builds the "agreement" request and returns it unsent. It carries the stored agreement
         * data and device context; DID, the two agreement values and the logged-in vid are each
         * added only when non-blank, so a fresh device sends just the app, platform and country
         * keys.
         */
        fun agreement(): Protocol<Agreement> {
            val protocol = Protocol<Agreement>(AuthNetworkActiveUserAgreementInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val agreement = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
            val agreementEx = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_api, "agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                if (!agreement.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_agreement, agreement)
                }
                if (!agreementEx.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_agreement_ex, agreementEx)
                }
                // The vid comes from AuthImpl's logged-in state, not from Property, so it is
                // present only while a login has set it.
                val vid = AuthImpl.loginedVid
                if (!vid.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, AuthImpl.loginedVid)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] agreement Exception: $e")
            }
            return protocol;
        }
        /**
         * Builds the "get_agreement" request and returns it unsent. The stored extra-agreement
         * state is converted to an Int for the sms parameter; if it is missing or not numeric,
         * JSON null is sent instead.
         */
        fun getAgreement(): Protocol<GetAgreement> {
            val protocol = Protocol<GetAgreement>(AuthNetworkActiveUserGetAgreementInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val sms = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE)
            var dev: Any = JSONObject.NULL
            if (sms != null) {
                try {
                    // A stored value of "1" becomes 1, while a value such as "1a" throws
                    // NumberFormatException; the exception is swallowed, so dev stays
                    // JSONObject.NULL.
                    dev = sms.toInt()
                } catch (e: Exception) {}
            }

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_api, "get_agreement")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_agreement_version, 0)
                protocol.setParam(HiveKeys.KEY_agreement_sms, dev)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getAgreement Exception: $e")
            }
            return protocol
        }
        /**
         * Sends the "get_notice" request right away and hands the response to the callback through
         * the closure, which supplies both the GetNotice and an Auth.AuthMaintenanceInfo. The
         * timestamp and offset follow the same local-offset-in-seconds arithmetic as
         * getWhiteListDomainByActiveUser.
         */
        fun getNotice(callback: (GetNotice, Auth.AuthMaintenanceInfo) -> Unit) {
            val protocol = Protocol<GetNotice>(AuthNetworkActiveUserGetNoticeInlinedInvokeClosure)
            val did =  Property.INSTANCE.getValue(AuthKeys.DID)
            val time = System.currentTimeMillis()
            val timezone = TimeZone.getDefault()
            val offset = timezone.getOffset(System.currentTimeMillis())
            val timestamp = time + offset
            try {
                protocol.setParam(HiveKeys.KEY_api, "get_notice")
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
                protocol.setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                protocol.setParam(HiveKeys.KEY_timestamp, timestamp / 1000)
                protocol.setParam(HiveKeys.KEY_timezone_offset, offset / 1000)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getNotice Exception: $e")
            }
            protocol.request(AuthNetworkActiveUserGetNoticeClosure(callback))
        }
        /**
         * Sends the "referrer" request right away with the referrer value held by
         * AnalyticsReferrerSender; the callback receives the Referrer response.
         */
        fun referrer(callback: (Referrer) -> Unit) {
            val protocol = Protocol<Referrer>(AuthNetworkActiveUserReferrerInlinedInvokeClosure)
            val referrer = AnalyticsReferrerSender.referrer
            try {
                protocol.setParam(HiveKeys.KEY_api, "referrer")
                // Unlike the other requests, appid here is the package name, and an empty string
                // is used when the package name is null.
                protocol.setParam(HiveKeys.KEY_appid, Android.getPackageName() ?: "")
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
            } catch (e: Exception) {
                LoggerImpl.w("[AuthNetwork] referrer Exception: $e")
            }
            protocol.request(AuthNetworkActiveUserReferrerClosure(callback))
        }
    }

    /**
     * 로그인 서비스 관련 API
     */
    internal object LoginCenter {
        /**
         * vid 목록에 대한 uid를 조회하는 API입니다.
         * @param vidList 조회할 vid 리스트
         */
        fun getUid(vidList: ArrayList<String>): Protocol<GetUid> {
            // Builds the request that looks up uids for the given vids and returns it unsent. The
            // vid, vid type and session key are each resolved on their own: a non-blank account
            // value wins, otherwise the guest value is used, and a blank guest value becomes null.
            // The three can therefore come from different sources, for example an account vid
            // paired with a guest session key when the account key is blank.
            val protocol = Protocol<GetUid>(AuthNetworkLoginCenterGetUidInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val vidOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val vidTypeOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val sessionKeyOfAccount =  Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            // Worked cases: account "a1" with guest "g1" gives "a1"; account "" with guest "g1"
            // gives "g1"; account null with guest " " gives null.
            if (!vidOfAccount.isNullOrBlank()) {
                vid = vidOfAccount
            } else if (vid.isNullOrBlank()) {
                vid = null
            }

            if (!vidTypeOfAccount.isNullOrBlank()) {
                vidType = vidTypeOfAccount
            } else if (vidType.isNullOrBlank()) {
                vidType = null
            }

            if (!sessionKeyOfAccount.isNullOrBlank()) {
                sessionKey = sessionKeyOfAccount
            } else if (sessionKey.isNullOrBlank()) {
                sessionKey = null
            }
            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                // The platform is the fixed string "hub" for these login-center calls, not
                // Platform.getPlatform() as in the ActiveUser requests.
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                // The list is wrapped as a JSON array of the given strings in their list order; an
                // empty list is sent as [].
                protocol.setParam(HiveKeys.KEY_vid_list, JSONArray(vidList))
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getUid Exception: $e")
            }
            return protocol;
        }
        /**
         * uid 목록에 대한 vid를 조회하는 API입니다.
         * @param uidList 조회할 uid 리스트
         */
        fun getVid(uidList: ArrayList<String>): Protocol<GetVid> {
            // Builds the reverse lookup, from uids to vids, and returns it unsent. Credential
            // resolution is the same account-over-guest, blank-to-null rule as in getUid; only the
            // list parameter key differs.
            val protocol = Protocol<GetVid>(AuthNetworkLoginCenterGetVidInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val vidOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val vidTypeOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val sessionKeyOfAccount =  Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            if (!vidOfAccount.isNullOrBlank()) {
                vid = vidOfAccount
            } else if (vid.isNullOrBlank()) {
                vid = null
            }

            if (!vidTypeOfAccount.isNullOrBlank()) {
                vidType = vidTypeOfAccount
            } else if (vidType.isNullOrBlank()) {
                vidType = null
            }

            if (!sessionKeyOfAccount.isNullOrBlank()) {
                sessionKey = sessionKeyOfAccount
            } else if (sessionKey.isNullOrBlank()) {
                sessionKey = null
            }

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                protocol.setParam(HiveKeys.KEY_uid_list, JSONArray(uidList))
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] getVid Exception: $e")
            }
            return protocol;
        }
        /**
         * 게스트 로그인 API입니다. 저장된 게스트 vid와 세션키가 있으면 함께 전달합니다.
         */
        fun guestLogin(): Protocol<GuestLogin> {
            // Builds the guest login request from guest values only; account values are not
            // consulted. A previously issued guest identity is reused only when both the vid and
            // the session key are non-blank. If either is missing, all three are left out, and
            // only appid, DID and country are sent before the query parameters are added.
            val protocol = Protocol<GuestLogin>(AuthNetworkLoginCenterGuestLoginInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, vid)
                    // vidType is not checked, so it can be sent as null even though vid and
                    // session key are present.
                    protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                }
                protocol.setParam(HiveKeys.KEY_country, Android.getCountry())
                // The same protocol is passed as both arguments to appendQueryParameters.
                appendQueryParameters(protocol, protocol)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] guestLogin Exception: $e")
            }
            return protocol;
        }
        /**
         * 로그인 API입니다. 회원 정보가 있으면 게스트 정보 대신 회원 정보를 사용합니다.
         */
        fun login(): Protocol<Login> {
            // Builds the login request using the account-over-guest credentials, plus the social
            // uid and its session token from Property. The resolved vid, vid type and session key
            // are sent as a group only when both vid and session key are non-blank.
            val protocol = Protocol<Login>(AuthNetworkLoginCenterLoginInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val vidOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val vidTypeOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val sessionKeyOfAccount =  Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            if (!vidOfAccount.isNullOrBlank()) {
                vid = vidOfAccount
            } else if (vid.isNullOrBlank()) {
                vid = null
            }

            if (!vidTypeOfAccount.isNullOrBlank()) {
                vidType = vidTypeOfAccount
            } else if (vidType.isNullOrBlank()) {
                vidType = null
            }

            if (!sessionKeyOfAccount.isNullOrBlank()) {
                sessionKey = sessionKeyOfAccount
            } else if (sessionKey.isNullOrBlank()) {
                sessionKey = null
            }

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                // uid and token are read inside the try block and sent whatever their values,
                // including null.
                val uid = Property.INSTANCE.getValue(SocialKeys.UID)
                protocol.setParam(HiveKeys.KEY_uid, uid)
                val uidToken = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
                protocol.setParam(HiveKeys.KEY_token, uidToken)
                if (!vid.isNullOrBlank() && !sessionKey.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_vid, vid)
                    protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                    protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                }
                appendQueryParameters(protocol, protocol)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] login Exception: $e")
            }
            return protocol;
        }
        /**
         * 로그아웃 API입니다.
         */
        fun logout(): Protocol<Logout> {
            // Builds the logout request with the account-over-guest credentials. Unlike login,
            // vid, vid type and session key are sent unconditionally, even when they resolve to
            // null. A failure while setting parameters only prints a stack trace, with no warning
            // logged.
            val protocol = Protocol<Logout>(AuthNetworkLoginCenterLogoutInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val vidOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val vidTypeOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val sessionKeyOfAccount =  Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            if (!vidOfAccount.isNullOrBlank()) {
                vid = vidOfAccount
            } else if (vid.isNullOrBlank()) {
                vid = null
            }

            if (!vidTypeOfAccount.isNullOrBlank()) {
                vidType = vidTypeOfAccount
            } else if (vidType.isNullOrBlank()) {
                vidType = null
            }

            if (!sessionKeyOfAccount.isNullOrBlank()) {
                sessionKey = sessionKeyOfAccount
            } else if (sessionKey.isNullOrBlank()) {
                sessionKey = null
            }

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return protocol;
        }
        /**
         * 로그인 전에 호출하는 API입니다.
         */
        fun preLogin(): Protocol<PreLogin> {
            // Builds the pre-login request with just the appid and, when non-blank, the DID.
            val protocol = Protocol<PreLogin>(AuthNetworkLoginCenterPreLoginInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                if (!did.isNullOrBlank()) {
                    protocol.setParam(HiveKeys.KEY_did, did)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] preLogin Exception: $e")
            }
            return protocol;
        }
        /**
         * 게스트 정보와 uid로 updateVid를 전달하는 업데이트 API입니다.
         */
        fun update(updateVid: String): Protocol<Update> {
            // Builds the update request, which sends the updateVid argument with the guest vid,
            // vid type and session key, plus the social uid and token. Guest values are used even
            // when account values exist, and none of them is checked for null or blank before
            // sending.
            val protocol = Protocol<Update>(AuthNetworkLoginCenterUpdateInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
                protocol.setParam(HiveKeys.KEY_platform, "hub")
                val uid = Property.INSTANCE.getValue(SocialKeys.UID)
                protocol.setParam(HiveKeys.KEY_uid, uid)
                val uidSessionToken = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
                protocol.setParam(HiveKeys.KEY_token, uidSessionToken)
                protocol.setParam(HiveKeys.KEY_update_vid, updateVid)
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "[AuthNetwork] update Exception: $e")
            }
            return protocol;
        }
        /**
         * 게스트 또는 회원 로그인 정보로 사인아웃하는 API입니다.
         */
        fun signOut(): Protocol<SignOut> {
            // Builds the sign-out request with the same account-over-guest credentials and
            // unconditional parameter set as logout; it differs only in the response type it is
            // typed by.
            val protocol = Protocol<SignOut>(AuthNetworkLoginCenterSignOutInlinedInvokeClosure)
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            var vid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            var vidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            var sessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val vidOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val vidTypeOfAccount = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val sessionKeyOfAccount =  Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

            if (!vidOfAccount.isNullOrBlank()) {
                vid = vidOfAccount
            } else if (vid.isNullOrBlank()) {
                vid = null
            }

            if (!vidTypeOfAccount.isNullOrBlank()) {
                vidType = vidTypeOfAccount
            } else if (vidType.isNullOrBlank()) {
                vidType = null
            }

            if (!sessionKeyOfAccount.isNullOrBlank()) {
                sessionKey = sessionKeyOfAccount
            } else if (sessionKey.isNullOrBlank()) {
                sessionKey = null
            }

            // set parameters
            try {
                protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                protocol.setParam(HiveKeys.KEY_did, did)
                protocol.setParam(HiveKeys.KEY_vid, vid)
                protocol.setParam(HiveKeys.KEY_vid_type, vidType)
                protocol.setParam(HiveKeys.KEY_sessionkey, sessionKey)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return protocol;
        }
    }
}
