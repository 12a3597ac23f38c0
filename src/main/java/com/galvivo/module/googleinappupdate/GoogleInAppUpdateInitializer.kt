package com.galvivo.module.googleinappupdate

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the Google in-app update module at app start (the manifest's androidx.startup entry), so
 * AppUpdate finds it for a maintenance notice that asks for an update.
 */
class GoogleInAppUpdateInitializer : Initializer<GoogleInAppUpdateInitializer> {
    override fun create(context: Context): GoogleInAppUpdateInitializer {
        HiveModuleManager.discover(HiveModuleGoogleInAppUpdate(context.applicationContext))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
