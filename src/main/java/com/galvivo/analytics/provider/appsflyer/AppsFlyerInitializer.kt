/*
 * Registers the AppsFlyer analytics provider with the module manager at app startup and reports
 * version information. androidx.startup calls create only after the two initializers listed in
 * dependencies. create passes this instance to HiveModuleManager.discover and forces the
 * AnalyticsProviderAppsFlyer object to initialize; getProviderModuleInstance returns that same
 * object.
 */
package com.galvivo.analytics.provider.appsflyer

import android.content.Context

import androidx.startup.Initializer

import com.appsflyer.AppsFlyerLib
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer

import java.util.HashMap

class AppsFlyerInitializer
    : Initializer<AppsFlyerInitializer>
    , ProviderAppsFlyer, AnalyticsModule {

    // initializer
    override fun create(context: Context): AppsFlyerInitializer {
        HiveModuleManager.discover(this)
        // touch the provider object so it is initialized
        AnalyticsProviderAppsFlyer
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderAppsFlyer
    }

    override fun getVersionInfo(): Map<String, String> {
        val versions = HashMap<String, String>()
        versions[ModuleCheckName.hive_Analytics_AppsFlyer] = "24.2.0"

        // Any exception while reading the SDK version is swallowed, so the map then holds only the
        // fixed module version entry.
        runCatching {
            versions[ModuleCheckName.appsflyer_Sdk] = AppsFlyerLib.getInstance().sdkVersion
        }

        return versions
    }

}
