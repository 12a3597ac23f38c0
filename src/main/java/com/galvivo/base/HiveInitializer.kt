package com.galvivo.base

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.standalone.HiveLifecycle

/**
 * The SDK's base start, after the core one and before the modules': the SDK's lifecycle starts
 * following the device's network.
 */
class HiveInitializer : Initializer<HiveInitializer> {
    override fun create(context: Context): HiveInitializer {
        HiveLifecycle.networkAvailable
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
