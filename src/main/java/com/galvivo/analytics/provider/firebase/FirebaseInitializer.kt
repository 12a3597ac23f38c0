/*
 * Registers the Firebase analytics provider with the module manager at app startup and reports
 * version information. androidx.startup calls create after the two listed initializers. create
 * passes this instance to HiveModuleManager.discover and forces AnalyticsProviderFirebase to
 * initialize; getProviderModuleInstance returns that same object.
 */
package com.galvivo.analytics.provider.firebase

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderFirebase

import java.util.HashMap
import java.util.Properties

class FirebaseInitializer : Initializer<FirebaseInitializer>,
    ProviderFirebase, AnalyticsModule {

    // initializer
    override fun create(context: Context): FirebaseInitializer {
        HiveModuleManager.discover(this)
        // touch the provider object so it is initialized
        AnalyticsProviderFirebase
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderFirebase
    }

    override fun getVersionInfo(): Map<String, String> {
        val versions = HashMap<String, String>()
        versions[ModuleCheckName.hive_Analytics_Firebase] = "24.2.0"

        runCatching {
            // The Firebase version comes from the "version" key of a firebase-analytics.properties
            // classpath resource. If the resource is absent or loading throws, runCatching
            // swallows the error and only the module entry is returned.
            Properties().also { properties ->
                Configuration.getContext().classLoader.getResourceAsStream("firebase-analytics.properties").use { properties.load(it) }
                versions[ModuleCheckName.firebase_Analytics] = properties.getProperty("version")
            }
        }

        return versions
    }

}
