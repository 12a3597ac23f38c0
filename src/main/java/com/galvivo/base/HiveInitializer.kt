package com.galvivo.base

import android.content.Context
import android.webkit.CookieSyncManager
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.standalone.HiveLifecycle

/**
 * The SDK's base start, after the core one and before the modules': the SDK's lifecycle starts
 * following the device's network, and HiveSdkLifecycle hears the game's activity and the SDK's
 * lifecycle, first of all listeners.
 */
class HiveInitializer : Initializer<HiveInitializer> {
    override fun create(context: Context): HiveInitializer {
        HiveLifecycle.networkAvailable
        // hive_config is read at start, so the game's settings hold before setup or initialize.
        ConfigurationImpl.parseXmlConfigurationFile()
        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)
        HiveLifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)
        // The social pages sync their cookies through CookieSyncManager, which must exist first.
        @Suppress("DEPRECATION")
        CookieSyncManager.createInstance(context)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
