package com.galvivo.module.googlesignin

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers the Google Sign-In module at app start (the manifest's androidx.startup entry), so the
 * GOOGLE provider finds it.
 */
class GoogleSignInInitializer : Initializer<GoogleSignInInitializer> {
    override fun create(context: Context): GoogleSignInInitializer {
        HiveModuleManager.discover(HiveModuleGoogleSignIn(context.applicationContext))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
