/*
 * Holds the SDK's settings in one process-wide object of plain mutable properties, without
 * synchronization. The const values are fixed at build time; the rest start at the defaults shown
 * until hive_config, the public API or the server change them.
 */
package com.galvivo.core

import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import org.json.JSONObject

/**
 * The SDK's settings as they stand: read from hive_config by ConfigurationImpl, set through the
 * public API, and updated from the server's answers at setup.
 */
object Configuration {
    /**
     * Kotlin const vals are inlined into the code that reads them.
     */
    const val sdkVersion = "4.24.2.0"
    const val interfaceVersion = "4.24.2.0"
    const val sdkBuildTime = "2024-01-01T00:00:00Z"
    const val trackVersion = "4"

    var hiveInterfaceType = HiveInterfaceType.V4

    var appId = ""
    var zone = HiveZoneType.REAL
    var serverId = ""
    var gameLanguage = ""
    var hiveTheme = HiveTheme.HiveLight
    var hiveOrientation = HiveOrientation.ALL
    var hiveCountry = ""
    /**
     * One mutable JSONObject is shared by every reader; changing it in place changes it for all of
     * them.
     */
    var timezone = JSONObject()
    var ageGateU13 = false
    var analyticsId = ""

    var company = ""
    var companyIndex = 0
    var companyName = ""
    var channel = ""
    var market = ""
    var appindex = 0
    var gameId = ""

    var hiveCertificationKey = ""
    var hiveCommunityUrl = ""
    var useHercules = false
    var agreementDetermineBase = ""
    var unsupportedUAShareType: List<String> = emptyList()
    var crossPromotionBannerShowing = false
    var isExitEventEnabled = false
    var metaData: JSONObject? = null

    /**
     * Both timeouts are in seconds, 8 by default.
     */
    var connectTimeoutSeconds = 8
    var readTimeoutSeconds = 8

    var isOfflineMode = false
    var googleLegacySupport = false
    var minGooglePlayServices = 0

    var googleServerClientId = ""
    var googlePlayGamesServerClientId = ""
    var wechatSecret = ""
    var wechatPaymentKey = ""
    var adjustKey = ""
    var adjustSecretId = ""
    var adjustInfo1 = ""
    var adjustInfo2 = ""
    var adjustInfo3 = ""
    var adjustInfo4 = ""
    var singularKey = ""
    var appsflyerKey = ""

    /** Domains the SDK's web views may open, as the server sent them (a JSON array). */
    var whiteListDomains: String? = null
        /**
         * Outside code changes whiteListDomains only through setWhiteListDomains below.
         */
        private set

    var isCcuDeactivate = false
        private set

    var facebookPermissionList: List<String>? = null
        private set

    fun setWhiteListDomains(domains: String?) {
        whiteListDomains = domains
    }

    fun setCcuDeactivate(deactivate: Boolean) {
        isCcuDeactivate = deactivate
    }

    fun setFacebookPermissionList(permissions: List<String>?) {
        facebookPermissionList = permissions
    }
}
