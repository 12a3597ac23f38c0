package com.galvivo.iapv4

import android.app.Activity
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.ui.OnActivityLifecycle

/**
 * Starts IAPV4 with the app (the manifest's androidx.startup entry), before the market modules:
 * registers it, and hands the game's resume and pause to the connected market.
 */
class IapV4Initializer : Initializer<IapV4Initializer>, HiveIapV4 {
    override fun create(context: Context): IapV4Initializer {
        HiveModuleManager.discover(this)
        HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle() {
            override fun onResume(activity: Activity) = IapV4Impl.onResume(activity)
            override fun onPause(activity: Activity) = IapV4Impl.onPause(activity)
        })
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)

    override fun getVersionInfo(): Map<String, String> = emptyMap()
}
