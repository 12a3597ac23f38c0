package com.galvivo.module.googleplaygames

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the Google Play Games module at app start (the manifest's androidx.startup entry), so
 * ProviderGoogle and the Play Games helper find it.
 */
class GooglePlayGamesInitializer : Initializer<GooglePlayGamesInitializer> {
    override fun create(context: Context): GooglePlayGamesInitializer {
        HiveModuleManager.discover(HiveModuleGooglePlayGames())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
