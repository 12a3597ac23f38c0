/*
 * Holds the SDK's runtime configuration as a singleton. It fronts the shared core Configuration
 * store and a few local fields. They are filled from the hive_config raw resource when the object
 * is first used, and afterwards from setters or a JSON argument object. A setter that flags its
 * key in mapChangedByAPI wins over the XML, because the parser only writes a key whose flag is
 * still false. The parsed "properties" object is also kept whole, and per-provider settings are
 * looked up in it; when it has no "providers" section they are built from the individual fields
 * instead.
 */
package com.galvivo.configuration

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.galvivo.Configuration.GetMetaDataListener
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.Configuration.HiveConfigType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.StringUtil
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.plugin.C2s
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * As a Kotlin object, its state is created on first access, and the init block at the end runs the
 * first hive_config parse at that moment.
 */
object ConfigurationImpl {
    /**
     * Reads ModuleChecker's module-version text on every access; nothing is cached here.
     */
    val referenceSDKVersion: String
        get() = ModuleChecker.logHiveModuleVersionInfo
    /**
     * Built on each access as the text "Hive v." followed by Configuration.sdkVersion.
     */
    val peppermintNativeVersion: String
        get() = "Hive v." + Configuration.sdkVersion

    // Keys set through the API are not overwritten when hive_config is parsed
    private var mapChangedByAPI: MutableMap<String, Boolean> = LinkedHashMap()
    /**
     * Stays an empty object until a parse reaches the assignment in parseXmlConfigurationFile. A
     * missing context, resource or valid XML leaves it empty, so provider lookups then find
     * nothing.
     */
    private var hiveConfigProperties = JSONObject()
    /**
     * Built on first use and never rebuilt. When hive_config has a "providers" section, this is
     * the same JSONObject held inside hiveConfigProperties, so later setProvidersWithTracker edits
     * stay visible. When the section is missing, it is the object migrated from the fields at that
     * moment, and later field changes do not reach it.
     */
    private val hiveConfigProviders: JSONObject by lazy {
        providersFromHiveConfig
    }

    var peppermintInitAppId = ""

    /**
     * Sets a false flag for every ConfigKeys entry, including TRACKER and GAME_LANGUAGE, so the
     * parser's == false checks pass. A key absent from the map reads as null, and the parser would
     * skip it.
     */
    private fun resetTableForChangedValueByAPI() {
        mapChangedByAPI.clear()
        for (value in ConfigKeys.values()) {
            mapChangedByAPI[value.value] = false
        }
    }

    /**
     * Like the other flagging setters below, this writes through to the backing field and flags
     * the key, so a later hive_config parse leaves the value alone.
     */
    var appId: String
        get() = _appId
        set(appId) {
            _appId = appId
            mapChangedByAPI[ConfigKeys.APP_ID.value] = true
        }
    var zone: HiveZoneType
        get() = _zone
        set(zone) {
            _zone = zone
            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }
    /**
     * Besides storing the id, this setter sends analytics logs. A select-server funnel log goes
     * out only once the SDK is set up, and a login server-select log only when the current account
     * has a non-empty vid.
     */
    var serverId: String
        get() = _serverId
        set(serverId) {
            _serverId = serverId
            mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true
            if (HiveLifecycle.isSdkSetup) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
            }
            val vid = HiveLifecycle.account.vid
            if (!vid.isNullOrEmpty()) {
                AnalyticsImpl.sendLoginServerSelectLog()
            }
        }
    /**
     * Read-only here: nothing in this object flags QQAPP_ID, so every parse takes qqAppId from
     * hive_config.
     */
    val qqAppId: String
        @JvmName("getQQAppId") get() = _qqAppId
    var vkAppId: String
        @JvmName("getVKAppId") get() = _vkAppId
        @JvmName("setVKAppId") set(appId) {
            _vkAppId = appId
            mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
        }
    var wechatAppId: String
        get() = _wechatAppId
        set(wechatAppId) {
            _wechatAppId = wechatAppId
            mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
        }
    var wechatAppSecret: String
        get() = _wechatAppSecret
        set(wechatAppSecret) {
            _wechatAppSecret = wechatAppSecret
            mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
        }
    var wechatPaymentKey: String
        get() = _wechatPaymentKey
        set(wechatPaymentKey) {
            _wechatPaymentKey = wechatPaymentKey
            mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
        }
    var googleServerClientId: String
        get() = _googleServerClientId
        set(googleServerClientId) {
            _googleServerClientId = googleServerClientId
            mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
        }

    /**
     * Replaces one entry of the "providers" section of hiveConfigProperties with tracker settings
     * given as JSON text. The parser calls it right after assigning hiveConfigProperties, because
     * that is the object being edited. Example: service "Adjust" with text {"key":"x"} stores that
     * object under providers.Adjust and drops any Adjust entry from hive_config.
     */
    fun setProvidersWithTracker(serviceName: String, trackerData: String?) {
        // Null, empty or whitespace-only data changes nothing.
        if (trackerData.isNullOrBlank()) {
            LoggerImpl.d("setProvidersWithTracker, data is empty")
            return
        }
        // Stays an empty object when the text is not valid JSON, so malformed data still
        // overwrites the provider entry with {}.
        var data = JSONObject()
        try {
            data = JSONObject(trackerData)
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, json parse exception : $e")
        }

        try {
            // With no "providers" section the !! throws; the catch below logs it and nothing is
            // stored.
            val providers = hiveConfigProperties.optJSONObject("providers")!!
            providers.put(serviceName, data)
            LoggerImpl.dL("setProvidersWithTracker, rewrite tracker settings($serviceName) : $data")
            LoggerImpl.dR("setProvidersWithTracker, rewrite tracker settings($serviceName)")
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, set rewrite tracker exception : $e")
        }
    }

    var signInAppleServiceId: String
        get() = _signInAppleServiceId
        set(signInAppleServiceId) {
            _signInAppleServiceId = signInAppleServiceId
            mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = true
        }
    val gameId: String
        get() = _gameId
    var hiveCommunityUrl: String
        get() = _hiveCommunityUrl
        set(hiveCommunityUrl) {
            _hiveCommunityUrl = hiveCommunityUrl
            mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] = true
        }
    /**
     * Flags no key. The parser never reads useHercules, so only this setter and the core store
     * change it.
     */
    var useHercules: Boolean
        get() = _useHercules
        set(useHercules) {
            _useHercules = useHercules
        }
    /**
     * Flags no key, so a later hive_config parse that has agreementDetermineBase overwrites a
     * value set here.
     */
    var agreementDetermineBase: String
        get() = _agreementDetermineBase
        set(base) {
            _agreementDetermineBase = base
        }

    /**
     * True only when the under-13 age gate is off and the base equals "account" ignoring case.
     * Example: "Account" with ageGateU13 false gives true; any base with ageGateU13 true gives
     * false.
     */
    val isAgreementDetermineBaseAccount: Boolean
        get() = if (!ageGateU13 && agreementDetermineBase.lowercase(Locale.ROOT) == "account") true else false

    /**
     * Returns the "providers" section of hive_config when there is one. Otherwise it builds a new
     * object on every call from the individual fields, keyed facebook, google, wechat, qq, vk and
     * signinwithapple, plus one entry per tracker. The built object is never stored back into
     * hiveConfigProperties.
     */
    val providersFromHiveConfig: JSONObject
        get() {
            var providers = hiveConfigProperties.optJSONObject("providers")
            if (providers == null) {
                // for Version compatibility
                providers = JSONObject()

                // facebook
                try {
                    val sub = JSONObject()
                    // Permissions take the shape {"permissions":{"permission":[{"@name":p},
                    // ...]}}. With null permissions the facebook entry is an empty object.
                    if (_facebookPermissions != null) {
                        val array = JSONArray()
                        for (value in _facebookPermissions!!) {
                            val permission = JSONObject()
                            permission.put("@name", value)
                            array.put(permission)
                        }
                        sub.put("permissions", JSONObject().put("permission", array))
                    }
                    providers.put("facebook", sub)
                } catch (e: Exception) {
                }
                try {
                    val sub = JSONObject()
                    sub.put("@serverClientId", googleServerClientId)
                    providers.put("google", sub)
                } catch (e: Exception) {
                }
                try {
                    val sub = JSONObject()
                    sub.put("@id", wechatAppId)
                    sub.put("@secret", wechatAppSecret)
                    sub.put("@paymentKey", wechatPaymentKey)
                    providers.put("wechat", sub)
                } catch (e: Exception) {
                }
                try {
                    val sub = JSONObject()
                    sub.put("@id", _qqAppId)
                    providers.put("qq", sub)
                } catch (e: Exception) {
                }
                try {
                    val sub = JSONObject()
                    sub.put("@id", vkAppId)
                    providers.put("vk", sub)
                } catch (e: Exception) {
                }
                try {
                    val sub = JSONObject()
                    sub.put("@serviceid", signInAppleServiceId)
                    providers.put("signinwithapple", sub)
                } catch (e: Exception) {
                }
                // Trackers come from the raw properties, not from trackersJsonArray, so values
                // given to the trackers setter are not used here. Only an array under "tracker" is
                // read. Each element is stored under its "@name".
                val sub = hiveConfigProperties.optJSONObject("trackers")
                if (sub != null){
                    val array = sub.optJSONArray("tracker")
                    if (array != null) {
                        val len = array.length()
                        for (i in 0 until len) {
                            try {
                                val tracker = array.optJSONObject(i)
                                try {
                                    // A null element or one without "@name" throws here, and the
                                    // catch skips just that element.
                                    val name: String = tracker!!.getString("@name")
                                    providers.put(name, tracker)
                                } catch (e: Exception) {
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

                LoggerImpl.iL("getProvidersFromHiveConfig migration : \n" + providers.toString(4))
            }
            return providers
        }

    /**
     * Matches the provider name ignoring case, so "Adjust" finds a key "adjust", and returns the
     * first match in key order. A missing name, or a match whose value is not an object, returns a
     * new empty object after an error log, never null.
     */
    fun getProviderFromHiveConfig(providerName: String): JSONObject {
        val providers = hiveConfigProviders
        try {
            val provideIter = providers.keys()
            var key: String
            while (provideIter.hasNext()) {
                key = provideIter.next()
                if (key.equals(providerName, ignoreCase = true)) {
                    val object_ = providers.getJSONObject(key)
                    LoggerImpl.iL("[getProviderFromHiveConfig] - $key : \n" + object_.toString(4))
                    return object_
                }
            }
        } catch (e: Exception) {
        }
        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    var useLog: Boolean
        get() = _useLog
        set(useLog) {
            _useLog = useLog
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }
    var ageGateU13: Boolean
        get() = _ageGateU13
        set(value) {
            _ageGateU13 = value
            mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
        }

    /**
     * When hwIdsKey names an entry of Android.hwIds, the result is the negation of that entry:
     * true gives false, and false or null gives true. A null, blank or unknown key falls back to
     * ageGateU13.
     */
    fun getAgeGateU13(hwIdsKey: String?): Boolean {
        val hwIds = Android.hwIds
        return if (!hwIdsKey.isNullOrBlank() && hwIds.containsKey(hwIdsKey)) {
            if (hwIds[hwIdsKey] ?: false) false else true
        } else ageGateU13
    }

    /**
     * Reads the stored agreement data as a JSON array. For each object it parses "scheme" as a
     * URI, Base64-decodes the URI's "agreement" query parameter and reads the bytes as UTF-8 JSON.
     * It returns the age_gate_u16_gdpr flag of the first decoded object that has one. No such
     * object, or any parse error, gives false.
     */
    val ageGateU16Agree: Boolean
        get() {
            val AGE_GATE_U16_KEY = "age_gate_u16_gdpr"
            val agreementData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

            var eu_agreed_data: JSONArray = JSONArray()
            try {
                eu_agreed_data = JSONArray(agreementData)
                val jsonArraySize = eu_agreed_data.length()
                for (i in 0 until jsonArraySize) {
                    // Entries that are not JSON objects are skipped.
                    val json = eu_agreed_data.optJSONObject(i) ?: continue
                    val agreement_scheme: String? = json.optString("scheme")
                    if (agreement_scheme != null) {
                        val uri = Uri.parse(agreement_scheme)
                        val eu_json = uri.getQueryParameter("agreement")
                        var parse_json: JSONObject? = null
                        if (eu_json != null) {
                            // When decoding yields null, parse_json stays null and this entry is
                            // passed over.
                            parse_json =
                                with(StringUtil) { eu_json.toByteArray(Charsets.UTF_8).toBase64Decode() }
                                    ?.let { JSONObject(String(it, Charsets.UTF_8)) }
                        }

                        parse_json?.let { parseJson ->
                            if (parseJson.has(AGE_GATE_U16_KEY)) {
                                return parseJson.optBoolean(AGE_GATE_U16_KEY)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.d("[getAgeGateU16Agree] exception : $e")
            }
            return false
        }

    val exitEventEnabled: Boolean
        get() = Configuration.isExitEventEnabled

    /**
     * A negative stored value reads as 0, e.g. -1 reads as 0.
     */
    var systemUI: Int
        get() = if (Util.systemUI < 0) 0 else Util.systemUI
        set(systemUI) {
            Util.systemUI = systemUI
            mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
        }

    val permissions: Map<HIVEPermissionType, Any>
        get() = _permissions

    /**
     * Replaces the whole map and flags PERMISSIONS; calling it with no argument clears every
     * permission. Values are typed Any: the parser stores Booleans, while
     * parseArgConfigurationData stores the strings "true" and "false".
     */
    fun setPermissions(value: Map<HIVEPermissionType, Any> = LinkedHashMap()) {
        _permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    var company: String
        get() = _company
        set(company) {
            _company = company
            mapChangedByAPI[ConfigKeys.COMPANY.value] = true
        }
    var companyIndex: Int
        get() = _companyIndex
        set(companyIndex) {
            _companyIndex = companyIndex
            mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
        }
    var channel: String
        get() = _channel
        set(channel) {
            _channel = channel
            mapChangedByAPI[ConfigKeys.CHANNEL.value] = true
        }
    var market: String
        get() = _market
        set(market) {
            _market = market
            mapChangedByAPI[ConfigKeys.MARKET.value] = true
        }
    var httpConnectTimeout: Int
        get() = _httpConnectTimeout
        set(httpConnectTimeout) {
            _httpConnectTimeout = httpConnectTimeout
            mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
        }
    var httpReadTimeout: Int
        get() = _httpReadTimeout
        set(httpReadTimeout) {
            _httpReadTimeout = httpReadTimeout
            mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
        }
    var maxGameLogSize: Int
        get() = _maxGameLogSize
        set(maxGameLogSize) {
            _maxGameLogSize = maxGameLogSize
            mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
        }
    var trackers: JSONArray
        get() = trackersJsonArray
        set(trackers) {
            trackersJsonArray = trackers
            mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
        }
    /**
     * Null differs from an empty list. The parser sets null when hive_config has no
     * facebookPermissions key, and an empty list when the key is present but holds no object or no
     * values.
     */
    var facebookPermissions: List<String>?
        get() = _facebookPermissions
        set(value) {
            _facebookPermissions = value
            mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
        }
    val hiveCountry: String
        get() = Configuration.hiveCountry
    /**
     * Flags nothing; reads and writes the core Configuration timezone directly.
     */
    var hiveTimeZone: JSONObject
        get() = Configuration.timezone
        set(value) {
            Configuration.timezone = value
        }
    val moduleVersion: String
        get() = Configuration.interfaceVersion

    // analytics
    var analyticsSendLimit: Int
        get() = AnalyticsImpl.analyticsSendLimit
        set(sendLimit) {
            // The analytics limits live in AnalyticsImpl; these properties only forward to it and
            // flag nothing.
            AnalyticsImpl.analyticsSendLimit = sendLimit
        }
    var analyticsQueueLimit: Int
        get() = AnalyticsImpl.analyticsQueueLimit
        set(maxQueue) {
            AnalyticsImpl.analyticsQueueLimit = maxQueue
        }
    var analyticsSendCycleSeconds: Float
        get() = AnalyticsImpl.analyticsSendCycleSeconds
        set(seconds) {
            AnalyticsImpl.analyticsSendCycleSeconds = seconds
        }
    var hiveOrientation: HiveOrientation
        get() = _hiveOrientation
        set(hiveOrientation) {
            _hiveOrientation = hiveOrientation
            mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] = true
        }
    var authV1Agreement: Boolean
        get() = _authV1Agreement
        set(authV1Agreement) {
            _authV1Agreement = authV1Agreement
            mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] = true
        }

    var hivePermissionViewOn: Boolean
        get() = _hivePermissionViewOn
        @Deprecated("4.16.2, GCPSDK4-906")
        set(value) {
            _hivePermissionViewOn = value
            // A non-empty PERMISSION_VIEW_PAGE_SHOWN property forces the value back to true, so
            // false only sticks while that property is empty.
            if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
                _hivePermissionViewOn = true
            }
            mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
        }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData {
        return PermissionImpl.getPermissionViewData(language)
    }

    val hiveLanguage: String
        get() = Configuration.gameLanguage
    /**
     * With internalCalled true the language changes without flagging GAME_LANGUAGE. Null is stored
     * as an empty string.
     */
    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {
        if (!internalCalled) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        Configuration.gameLanguage = gameLanguage ?: ""
    }

    var hiveCertificationKey: String
        get() = Configuration.hiveCertificationKey
        set(serverCertificationKey) {
            Configuration.hiveCertificationKey = serverCertificationKey
        }
    var hiveTheme: HiveTheme
        get() = Configuration.hiveTheme
        set(hiveTheme) {
            Configuration.hiveTheme = hiveTheme
            // The theme is applied to the most recent activity at once, with force set so it
            // overrides that activity's current style values. This happens only when such an
            // activity exists.
            if (HiveActivity.isActivityInitialized()) {
                val theme = Resource.getHiveStyleId(HiveActivity.recentActivity)
                HiveActivity.recentActivity.theme.applyStyle(theme, true)
            }
        }

    var crossPromotionBannerShowing: Boolean
        get() = _crossPromotionBannerShowing
        set(isShowedBanner) {
            _crossPromotionBannerShowing = isShowedBanner
            mapChangedByAPI[ConfigKeys.CROSS_PROMOTION_BANNER_SHOWING.value] = true
        }

    /**
     * Writes straight into the core Configuration and flags nothing. These fields are separate
     * from this object's own ids, so googleServerClientId here changes neither the
     * googleServerClientId property nor the providers migration. Types not listed are ignored.
     */
    fun setConfigurations(configType: HiveConfigType, value: String) {
        when (configType) {
            HiveConfigType.googleServerClientId -> Configuration.googleServerClientId = value
            HiveConfigType.googlePlayGamesServerClientId -> Configuration.googlePlayGamesServerClientId = value
            HiveConfigType.wechatSecret -> Configuration.wechatSecret = value
            HiveConfigType.wechatPaymentKey -> Configuration.wechatPaymentKey = value
            HiveConfigType.adjustKey -> Configuration.adjustKey = value
            HiveConfigType.adjustSecretId -> Configuration.adjustSecretId = value
            HiveConfigType.adjustInfo1 -> Configuration.adjustInfo1 = value
            HiveConfigType.adjustInfo2 -> Configuration.adjustInfo2 = value
            HiveConfigType.adjustInfo3 -> Configuration.adjustInfo3 = value
            HiveConfigType.adjustInfo4 -> Configuration.adjustInfo4 = value
            HiveConfigType.singularKey -> Configuration.singularKey = value
            HiveConfigType.appsflyerKey -> Configuration.appsflyerKey = value
            else -> {}
        }
    }

    /**
     * Delivers one metadata value as a string. Cached metadata is used unless forceReload is set
     * or nothing is cached. Otherwise the server is asked, and after the call the value is read
     * from Configuration.metaData, whatever the result. A missing key, a JSON null or a stored
     * string "null" all give "".
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        val metaData = Configuration.metaData
        if (forceReload || metaData == null) {
            LoggerImpl.i("ConfigurationImpl.getMetaData() call server API")
            AuthV4Network.Provision.getMetadataInitInteraction(forceReload) { result, _ ->
                listener.onGetMetaData(
                    result,
                    Configuration.metaData?.opt(key)?.toString()?.takeIf { it != "null" } ?: ""
                )
            }
        } else {
            LoggerImpl.i("ConfigurationImpl.getMetaData() not call server API")
            listener.onGetMetaData(ResultAPI(), metaData.opt(key)?.toString()?.takeIf { it != "null" } ?: "")
        }
    }

    /**
     * Re-parses hive_config with the context from com.galvivo.Configuration. The init block runs
     * the same call on first access to this object.
     */
    fun parseXmlConfigurationFile(): Boolean {
        return parseXmlConfigurationFile(com.galvivo.Configuration.getContext(), "hive_config")
    }

    /**
     * Returns false without touching anything when the context, the raw resource or its
     * XML-to-JSON result is missing. Otherwise it stores the "properties" object and applies each
     * key whose flag is still false. An exception midway returns false, with the keys handled
     * before it already applied.
     */
    private fun parseXmlConfigurationFile(context: Context?, fileName: String): Boolean {
        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }
        val istream = Resource.openRawResource(context, fileName)
        if (istream == null) {
            Log.e("Hive", "$fileName file not found!")
            return false
        }
        val config = Resource.readXmlToJSON(istream)
        if (config == null) {
            Log.e("Hive", "hive_config.xml file is invalid format!")
            return false
        }
        try {
            // Configuration
            val properties_config = config.getJSONObject("properties")

            // Log
            LoggerImpl.dL("Hive", "[hiveConfigProperties] : \n" + properties_config.toString(4))
            // Assigned before the tracker migration below, because that migration edits this
            // object's "providers" section.
            hiveConfigProperties = properties_config

            // migration for v1 tracker data
            setProvidersWithTracker("Singular", Property.INSTANCE.getValue("trackerSDKV1Singular"))
            // Each stored v1 tracker value that is non-blank replaces the matching provider entry;
            // blank values leave the parsed entry as it was.
            setProvidersWithTracker("Adjust", Property.INSTANCE.getValue("trackerSDKV1Adjust"))
            setProvidersWithTracker("AppsFlyer", Property.INSTANCE.getValue("trackerSDKV1AppsFlyer"))

            // A missing key falls back to the current value, so an absent appId leaves
            // Configuration.appId unchanged.
            if (mapChangedByAPI[ConfigKeys.APP_ID.value] == false) _appId =
                properties_config.optString(ConfigKeys.APP_ID.value, appId)
            // The text is uppercased and matched by valueOf, so "sandbox" selects SANDBOX and a
            // missing key selects REAL. A name matching no constant throws here, and the parse
            // ends with false.
            if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) _zone = HiveZoneType.valueOf(
                properties_config.optString(ConfigKeys.ZONE.value, HiveZoneType.REAL.value).uppercase(
                    Locale.US
                )
            )
            // Unlike appId, a missing useLog turns logging off. The backing setter writes both
            // core log flags.
            if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) _useLog =
                properties_config.optBoolean(ConfigKeys.USE_LOG.value, false)
            // When hive_config has no ageGateU13, the value Configuration.ageGateU13 already holds
            // is kept.
            if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) _ageGateU13 =
                properties_config.optBoolean(ConfigKeys.AGE_GATE_U13.value, ageGateU13)
            // Read from the key "_serverId", the string this enum gives; when that key is missing
            // the server id is reset to "".
            if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) _serverId =
                properties_config.optString(ConfigKeys.SERVER_ID.value, "")
            if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                // SDWRITE starts as false. It becomes true only when the permissions object holds
                // exactly the text "true" for it; "TRUE" or a missing entry keeps false.
                _permissions = HashMap()
                (_permissions as HashMap<HIVEPermissionType, Boolean>)[HIVEPermissionType.SDWRITE] =
                    false
                val permissions_config = properties_config.optJSONObject(ConfigKeys.PERMISSIONS.value)
                if (permissions_config != null) {
                    val sdWrite: String = permissions_config.optString(
                        HIVEPermissionType.SDWRITE.value,
                        false.toString()
                    )
                    (_permissions as MutableMap<HIVEPermissionType, Boolean>)[HIVEPermissionType.SDWRITE] =
                        true.toString() == sdWrite
                }
            }
            // When their keys are missing, company and channel default to "C2S", companyIndex to 1
            // and market to "".
            if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) _company =
                properties_config.optString(ConfigKeys.COMPANY.value, "C2S")
            if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) _companyIndex =
                properties_config.optInt(ConfigKeys.COMPANY_INDEX.value, 1)
            if (mapChangedByAPI[ConfigKeys.CHANNEL.value] == false) _channel =
                properties_config.optString(ConfigKeys.CHANNEL.value, "C2S")
            if (mapChangedByAPI[ConfigKeys.MARKET.value] == false) _market =
                properties_config.optString(ConfigKeys.MARKET.value, "")
            // getEnum receives an empty string when the key is missing.
            if (mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] == false) _hiveOrientation =
                HiveOrientation.getEnum(properties_config.optString(ConfigKeys.HIVE_ORIENTATION.value))
            if (mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] == false) _authV1Agreement =
                properties_config.optBoolean(ConfigKeys.AUTH_V1_AGREEMENT.value, true)
            // When their keys are missing, both timeouts default to 8 and the game log size to 50.
            if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) _httpConnectTimeout =
                properties_config.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 8)
            if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) _httpReadTimeout =
                properties_config.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 8)
            if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) _maxGameLogSize =
                properties_config.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
            // Key absent gives null. Key present but not an object gives an empty list. An object
            // gives its "value" entries.
            if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                val facebook_config =
                    properties_config.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)
                if (!properties_config.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)) {
                    _facebookPermissions = null
                } else {
                    val list = ArrayList<String>()
                    if (facebook_config != null) {
                        var permission_array = facebook_config.optJSONArray("value")
                        // A single non-array "value" is wrapped as a one-element list; an object
                        // without "value" yields an empty list.
                        if (permission_array == null) {
                            permission_array = JSONArray()
                            if (facebook_config.has("value")) {
                                permission_array.put(
                                    facebook_config.optString(
                                        "value"
                                    )
                                )
                            }
                        }
                        val len = permission_array.length()
                        for (i in 0 until len) {
                            list.add(permission_array.optString(i))
                        }
                    }
                    _facebookPermissions = list
                }
            }
            // A "tracker" array is used as is, and a single tracker object is wrapped in a new
            // array. A missing "trackers" object, or one without "tracker", keeps the previous
            // array.
            if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                val trackers_config = properties_config.optJSONObject(ConfigKeys.TRACKERS.value)
                if (trackers_config != null) {
                    val tracker = trackers_config.optJSONArray(ConfigKeys.TRACKER.value)
                    if (tracker != null) {
                        trackersJsonArray = tracker
                    } else if (trackers_config.has(ConfigKeys.TRACKER.value)) {
                        val optTracker = trackers_config.optJSONObject(ConfigKeys.TRACKER.value)
                        trackersJsonArray = JSONArray()
                        trackersJsonArray.put(optTracker)
                    }
                }
            }
            if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) _qqAppId =
                Android.jsonOptString(properties_config, ConfigKeys.QQAPP_ID.value, _qqAppId)
            if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) _vkAppId =
                Android.jsonOptString(properties_config, ConfigKeys.VKAPP_ID.value, _vkAppId)
            if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) _wechatAppId =
                Android.jsonOptString(properties_config, ConfigKeys.WECHATAPP_ID.value, _wechatAppId)
            if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) _wechatAppSecret =
                Android.jsonOptString(properties_config, ConfigKeys.WECHATAPP_SECRET.value, _wechatAppSecret)
            if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) _wechatPaymentKey =
                Android.jsonOptString(properties_config, ConfigKeys.WECHATPAYMENT_KEY.value, _wechatPaymentKey)
            if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) _googleServerClientId =
                Android.jsonOptString(
                    properties_config,
                    ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value,
                    _googleServerClientId
                )
            if (mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] == false) _signInAppleServiceId =
                Android.jsonOptString(
                    properties_config,
                    ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value,
                    _signInAppleServiceId
                )
            // Written directly to Util.systemUI; a missing key gives 0.
            if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) Util.systemUI =
                properties_config.optInt(
                    ConfigKeys.SYSTEM_UI.value,
                    0
                )
            // A missing key turns the permission view on. This direct write bypasses the setter's
            // PERMISSION_VIEW_PAGE_SHOWN check.
            if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) _hivePermissionViewOn =
                properties_config.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)

            if (mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] == false) _hiveCommunityUrl =
                Android.jsonOptString(
                    properties_config,
                    ConfigKeys.HIVE_COMMUNITY_URL.value,
                    _hiveCommunityUrl
                )

            if (mapChangedByAPI[ConfigKeys.AGREEMENT_DETERMINE_BASE.value] == false) _agreementDetermineBase =
                Android.jsonOptString(
                    properties_config,
                    ConfigKeys.AGREEMENT_DETERMINE_BASE.value,
                    _agreementDetermineBase
                )

            // Values are uppercased with Locale.ROOT, so "abc" becomes "ABC". A single value is
            // wrapped, and a blank single value gives an empty list. A missing object keeps the
            // previous list.
            if (mapChangedByAPI[ConfigKeys.UNSUPPORTED_UA_SHARE_TYPE.value] == false) {
                val ls = properties_config.optJSONObject(ConfigKeys.UNSUPPORTED_UA_SHARE_TYPE.value)
                ls?.let { uaTypeArray ->
                    val uaArray = uaTypeArray.optJSONArray("value") ?: JSONArray().also {
                        val value = uaTypeArray.optString("value")
                        if (value.isNotBlank()) { it.put(value) }
                    }
                    val list = ArrayList<String>()
                    for (it in 0 until uaArray.length()) {
                        val uaType = uaArray.optString(it)
                        list.add(uaType.uppercase(Locale.ROOT))
                    }
                    _unsupportedUAShareType = list
                }
            }

            // Reached only when every step above finished without an exception.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Applies settings passed as JSON through the public setters, so each applied key is flagged
     * and a later hive_config parse keeps it. Only keys that are present are considered; empty
     * strings and timeouts of zero or less are skipped. Returns false only for a null context or
     * an exception, and in that case keys handled before it stay applied.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {
        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData")
        if (context == null) {
            Log.e("Hive", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }
        try {
            Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, parse data start")
            // showLog false leaves logging as it is. Only true changes anything, and it sets
            // Logger.logEnable alone, not the core flag that useLog also sets.
            if (argJsonData.has("showLog")) {
                if (argJsonData.optBoolean("showLog")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showLog true")
                    Logger.logEnable = true
                }
            }
            // When useSandbox is present, true picks SANDBOX and false picks REAL.
            if (argJsonData.has("useSandbox")) {
                if (argJsonData.optBoolean("useSandbox")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    zone = HiveZoneType.SANDBOX
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, useLive")
                    zone = HiveZoneType.REAL
                }
            }
            if (argJsonData.has("appId")) {
                if (!argJsonData.optString("appId").isEmpty()) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, appId")
                    appId = argJsonData.optString("appId")
                }
            }
            if (argJsonData.has("permissionWriteExternalStorage")) {
                // This map is passed to setPermissions, so the permissions key is marked as set by
                // the API.
                val permission = HashMap<HIVEPermissionType, Any>()
                // Strings are stored here, not the Booleans the hive_config parser stores.
                if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true"
                    )
                    permission[HIVEPermissionType.SDWRITE] = "true"
                } else {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false"
                    )
                    permission[HIVEPermissionType.SDWRITE] = "false"
                }
                setPermissions(permission)
            }
            if (argJsonData.has("serverId")) {
                if (!argJsonData.optString("serverId").isEmpty()) {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, serverId : " + argJsonData.optString(
                            "serverId"
                        )
                    )
                    // Goes through the serverId setter, so this can send that setter's analytics
                    // logs.
                    serverId = argJsonData.optString("serverId")
                }
            }
            if (argJsonData.has("gameLanguage")) {
                if (!argJsonData.optString("gameLanguage").isEmpty()) {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, gameLanguage : " + argJsonData.optString(
                            "gameLanguage"
                        )
                    )
                    // internalCalled false, so GAME_LANGUAGE is flagged.
                    setHiveLanguage(argJsonData.optString("gameLanguage"), false)
                }
            }
            if (argJsonData.has("showNotice")) {
                if (!argJsonData.optBoolean("showNotice")) {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.e("Hive", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                }
            }
            if (argJsonData.has("channel")) {
                if (!argJsonData.optString("channel").isEmpty()) {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, channel : " + argJsonData.optString(
                            "channel"
                        )
                    )
                    // The "C2S" default cannot apply here, since the value was already checked to
                    // be non-empty.
                    channel = argJsonData.optString("channel", "C2S")
                }
            }
            if (argJsonData.has("timeoutSeconds")) {
                if (argJsonData.optInt("timeoutSeconds") > 0) {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : " + argJsonData.optInt(
                            "timeoutSeconds"
                        )
                    )
                    // Only the connect timeout changes; the read timeout keeps its value. Example:
                    // 15 sets the connect timeout to 15, while 0 or -1 is ignored.
                    httpConnectTimeout = argJsonData.optInt("timeoutSeconds")
                }
            }
            if (argJsonData.has("showHivePermissionView")) {
                if (!argJsonData.optBoolean("showHivePermissionView")) {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false"
                    )
                    // Goes through the setter, so false turns back into true once
                    // PERMISSION_VIEW_PAGE_SHOWN has a value.
                    hivePermissionViewOn = false
                } else {
                    Log.e(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true"
                    )
                    hivePermissionViewOn = true
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Returns true at once when the migration-completion property is non-empty. Otherwise it
     * delegates to the registered C2s module and returns its result, or false when no such module
     * is registered. This method does not write the completion property itself.
     */
    fun migrateSdkv1PropData(): Boolean {
        var migrate = false
        Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData")
        if (TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))) {
            val name = C2s::class.java.name
            val module: C2s? = HiveModuleManager.getHiveModule(name) as? C2s
            if (module != null) {
                // The module's Boolean result becomes the return value.
                module.migrateSdkv1PropData().also { migrate = it }
            }
        } else {
            Log.e("Hive", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
            migrate = true
        }
        return migrate
    }

    /**
     * Builds a snapshot keyed by the ConfigKeys strings. Types are mixed: ageGateU13, useLog, both
     * timeouts, maxGameLogSize and systemUI become strings, and zone becomes the enum name. Other
     * entries keep their own types, and the permissions map and trackers array are the same
     * objects this configuration holds.
     */
    fun toMap(): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        map[ConfigKeys.AGE_GATE_U13.value] = _ageGateU13.toString()
        map[ConfigKeys.APP_ID.value] = appId
        map[ConfigKeys.COMPANY.value] = _company
        map[ConfigKeys.COMPANY_INDEX.value] = _companyIndex
        map[ConfigKeys.CHANNEL.value] = _channel
        map[ConfigKeys.CROSS_PROMOTION_BANNER_SHOWING.value] = _crossPromotionBannerShowing
        map[ConfigKeys.FACEBOOK_PERMISSIONS.value] = _facebookPermissions
        map[ConfigKeys.GAME_LANGUAGE.value] = hiveLanguage
        map[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = _googleServerClientId
        map[ConfigKeys.HIVE_ORIENTATION.value] = _hiveOrientation
        map[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = _hivePermissionViewOn
        map[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = _httpConnectTimeout.toString()
        map[ConfigKeys.HTTP_READ_TIMEOUT.value] = _httpReadTimeout.toString()
        map[ConfigKeys.MARKET.value] = _market
        map[ConfigKeys.MAX_GAMELOG_SIZE.value] = _maxGameLogSize.toString()
        map[ConfigKeys.PERMISSIONS.value] = permissions
        map[ConfigKeys.QQAPP_ID.value] = _qqAppId
        map[ConfigKeys.SERVER_ID.value] = _serverId
        // Raw Util.systemUI, so a negative value appears as is, unlike through the systemUI
        // getter.
        map[ConfigKeys.SYSTEM_UI.value] = Util.systemUI.toString()
        map[ConfigKeys.TRACKERS.value] = trackersJsonArray
        map[ConfigKeys.USE_LOG.value] = _useLog.toString()
        map[ConfigKeys.VKAPP_ID.value] = _vkAppId
        map[ConfigKeys.WECHATAPP_ID.value] = _wechatAppId
        map[ConfigKeys.WECHATAPP_SECRET.value] = _wechatAppSecret
        map[ConfigKeys.WECHATPAYMENT_KEY.value] = _wechatPaymentKey
        map[ConfigKeys.ZONE.value] = _zone.name
        map[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = _signInAppleServiceId
        map[ConfigKeys.AUTH_V1_AGREEMENT.value] = _authV1Agreement
        map[ConfigKeys.HIVE_COMMUNITY_URL.value] = _hiveCommunityUrl
        map[ConfigKeys.AGREEMENT_DETERMINE_BASE.value] = _agreementDetermineBase
        return map
    }

    /**
     * The backing properties below that have accessors keep no state of their own. They read and
     * write the shared core Configuration, so values set elsewhere in the SDK show up here and the
     * reverse.
     */
    private var _appId: String
        get() = Configuration.appId
        set(appId) {
            Configuration.appId = appId
        }
    private var _zone: HiveZoneType
        get() = Configuration.zone
        set(zone) {
            Configuration.zone = zone
        }
    /**
     * Reads only Logger.logEnable but writes both it and Logger.coreLogEnable.
     */
    private var _useLog: Boolean
        get() = Logger.logEnable
        set(value) {
            Logger.coreLogEnable = value
            Logger.logEnable = value
        }
    private var _ageGateU13: Boolean
        get() = Configuration.ageGateU13
        set(value) {
            Configuration.ageGateU13 = value
        }
    private var _serverId: String
        get() = Configuration.serverId
        set(serverId) {
            Configuration.serverId = serverId
        }
    /**
     * These provider ids live only in this object, not in the core Configuration.
     */
    private var _qqAppId = ""
    private var _vkAppId = ""
    private var _wechatAppId = ""
    private var _wechatAppSecret = ""
    private var _wechatPaymentKey = ""
    private var _googleServerClientId = ""
    private var _signInAppleServiceId = ""
    private val _gameId: String
        get() = Configuration.gameId
    private var _hiveCommunityUrl: String
        get() = Configuration.hiveCommunityUrl
        set(url) {
            Configuration.hiveCommunityUrl = url
        }
    private var _useHercules: Boolean
        get() = Configuration.useHercules
        set(useHercules) {
            Configuration.useHercules = useHercules
        }
    private var _agreementDetermineBase: String
        get() = Configuration.agreementDetermineBase
        set(base) {
            Configuration.agreementDetermineBase = base
        }
    private var _unsupportedUAShareType: List<String>
        get() = Configuration.unsupportedUAShareType
        set(types) {
            Configuration.unsupportedUAShareType = types
        }

    /**
     * Stays null until hive_config has a facebookPermissions key or the setter is called.
     */
    private var _facebookPermissions: List<String>? = null

    private var _company: String
        get() = Configuration.company
        set(company) {
            Configuration.company = company
        }
    private var _companyIndex: Int
        get() = Configuration.companyIndex
        set(companyIndex) {
            Configuration.companyIndex = companyIndex
        }
    private var _channel: String
        get() = Configuration.channel
        set(channel) {
            Configuration.channel = channel
        }
    private var _market: String
        get() = Configuration.market
        set(market) {
            Configuration.market = market
        }
    private var _httpConnectTimeout: Int
        get() = Configuration.connectTimeoutSeconds
        set(httpConnectTimeout) {
            Configuration.connectTimeoutSeconds = httpConnectTimeout
        }
    private var _httpReadTimeout: Int
        get() = Configuration.readTimeoutSeconds
        set(httpReadTimeout) {
            Configuration.readTimeoutSeconds = httpReadTimeout
        }
    /**
     * Defaults to 50, the same value the parser falls back to.
     */
    private var _maxGameLogSize = 50

    /**
     * Replaced whole, never merged, by both the parser and the trackers setter.
     */
    private var trackersJsonArray: JSONArray = JSONArray()

    /**
     * Starts empty. The first parse with PERMISSIONS unflagged replaces it with a map holding
     * SDWRITE.
     */
    private var _permissions: Map<HIVEPermissionType, Any> = LinkedHashMap()

    /**
     * Defaults to true, matching the parser's fallback for a missing key.
     */
    private var _authV1Agreement = true
    private var _hiveOrientation: HiveOrientation
        get() = Configuration.hiveOrientation
        set(value) {
            Configuration.hiveOrientation = value
        }

    /**
     * Defaults to true; hive_config can change it, and its missing-key fallback is also true.
     */
    private var _hivePermissionViewOn = true
    private var _crossPromotionBannerShowing: Boolean
        get() = Configuration.crossPromotionBannerShowing
        set(value) {
            Configuration.crossPromotionBannerShowing = value
        }

    // Runs after all fields above are initialized, so the parsed values are kept
    init {
        // Must run before the parse, since the parser applies only keys whose flag reads false and
        // an empty table would make every check fail.
        resetTableForChangedValueByAPI()
        parseXmlConfigurationFile()
    }

    /**
     * Each value string is the key read from hive_config properties and also the key used in
     * mapChangedByAPI and toMap.
     */
    private enum class ConfigKeys(val value: String) {
        USE_LOG("useLog"),
        SERVER_ID("_serverId"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        CHANNEL("channel"),
        MARKET("market"),
        QQAPP_ID("qqAppId"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        ZONE("zone"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        APP_ID("appId"),
        SYSTEM_UI("systemUI"),
        AGE_GATE_U13("ageGateU13"),
        PERMISSIONS("permissions"),
        TRACKERS("trackers"),
        /**
         * Names the child entry inside the trackers object rather than a setting of its own; no
         * setter flags it.
         */
        TRACKER("tracker"),
        GAME_LANGUAGE("gameLanguage"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn"),
        HIVE_ORIENTATION("hiveOrientation"),
        CROSS_PROMOTION_BANNER_SHOWING("crossPromotionBannerShowing"),
        SIGN_IN_APPLE_SERVICE_ID("signInAppleServiceId"),
        AUTH_V1_AGREEMENT("authV1Agreement"),
        HIVE_COMMUNITY_URL("hiveCommunityUrl"),
        AGREEMENT_DETERMINE_BASE("agreementDetermineBase"),
        UNSUPPORTED_UA_SHARE_TYPE("unsupportedUAShareType");
    }
}
