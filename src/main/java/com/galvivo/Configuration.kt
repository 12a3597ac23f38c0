package com.galvivo

import android.content.Context
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl

/**
 * The game's settings: what res/raw/hive_config.xml gives, read when they are first used, and what
 * the game sets here; a value the game sets wins over the file's.
 */
object Configuration {
    private const val TAG = "Configuration"

    private var context: Context? = null

    /** What the SDK reads its resources through; the game's activity sets it when created. */
    @JvmStatic
    fun setContext(context: Context?) {
        this.context = context
    }

    @JvmStatic
    fun getContext(): Context = context ?: HiveCoreInitializer.initContext

    @JvmStatic
    fun getHiveSDKVersion(): String = com.galvivo.core.Configuration.sdkVersion

    @JvmStatic
    var appId: String
        get() = ConfigurationImpl.appId
        set(appId) {
            LoggerImpl.apiCalledLog(TAG, "appId = $appId")
            ConfigurationImpl.appId = appId
        }

    @JvmStatic
    fun getZone(): HiveZoneType = ConfigurationImpl.zone

    @JvmStatic
    fun setZone(zone: HiveZoneType) {
        LoggerImpl.apiCalledLog(TAG, "zone = $zone")
        ConfigurationImpl.zone = zone
    }

    @JvmStatic
    fun getServerId(): String = ConfigurationImpl.serverId

    @JvmStatic
    fun setServerId(serverId: String) {
        LoggerImpl.apiCalledLog(TAG, "serverId = $serverId")
        ConfigurationImpl.serverId = serverId
    }

    @JvmStatic
    fun getGameLanguage(): String = ConfigurationImpl.hiveLanguage

    @JvmStatic
    fun setGameLanguage(language: String?) {
        LoggerImpl.apiCalledLog(TAG, "gameLanguage = $language")
        ConfigurationImpl.setHiveLanguage(language, false)
    }

    @JvmStatic
    fun getHiveCountry(): String = ConfigurationImpl.hiveCountry

    @JvmStatic
    fun getHiveTheme(): HiveTheme = ConfigurationImpl.hiveTheme

    @JvmStatic
    fun setHiveTheme(theme: HiveTheme) {
        ConfigurationImpl.hiveTheme = theme
    }

    @JvmStatic
    fun getHiveOrientation(): HiveOrientation = ConfigurationImpl.hiveOrientation

    @JvmStatic
    fun setHiveOrientation(orientation: HiveOrientation) {
        ConfigurationImpl.hiveOrientation = orientation
    }

    @JvmStatic
    fun getUseLog(): Boolean = ConfigurationImpl.useLog

    @JvmStatic
    fun setUseLog(useLog: Boolean) {
        ConfigurationImpl.useLog = useLog
    }

    /** Whether the player is treated as under 13 (from hive_config, or the server's answer). */
    @JvmStatic
    fun getAgeGateU13(): Boolean = ConfigurationImpl.ageGateU13

    /** Sets a key of an outside service (sign-in, analytics) that hive_config does not carry. */
    @JvmStatic
    fun setConfigurations(configType: HiveConfigType, value: String) {
        LoggerImpl.apiCalledLog(TAG, "$configType = $value")
        ConfigurationImpl.setConfigurations(configType, value)
    }

    /** The server's value for the key of the game's settings ("" when it has none). */
    @JvmStatic
    fun getMetaData(key: String, forceReload: Boolean, listener: GetMetaDataListener) {
        LoggerImpl.apiCalledLog(TAG, "key = $key, forceReload = $forceReload")
        ConfigurationImpl.getMetaData(key, forceReload, listener)
    }

    fun interface GetMetaDataListener {
        fun onGetMetaData(result: ResultAPI, data: String)
    }

    enum class HIVEPermissionType(val value: String) {
        SDWRITE("SDWRITE")
    }

    enum class HiveConfigType {
        googleServerClientId,
        googlePlayGamesServerClientId,
        wechatSecret,
        wechatPaymentKey,
        adjustKey,
        adjustSecretId,
        adjustInfo1,
        adjustInfo2,
        adjustInfo3,
        adjustInfo4,
        singularKey,
        appsflyerKey
    }
}
