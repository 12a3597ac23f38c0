/*
 * Android App Startup component that stores the application context in a static property.
 * HiveContext uses that property as its fallback context.
 */
package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

/**
 * 核心初始化
 * 记录app上下文
 */
class HiveCoreInitializer : Initializer<HiveCoreInitializer> {

    companion object {
        /**
         * This is set by create, or by HiveContext's setter if that runs first. Reading it before
         * either has run throws.
         */
        lateinit var initContext : Context
        fun isInitContextInitialized() : Boolean
        {
            return this::initContext.isInitialized
        }
    }

    override fun create(context: Context): HiveCoreInitializer {
        // Overwrites any value HiveContext may have stored earlier.
        initContext = context.applicationContext
        Logger.coreLog("HiveCoreInitializer created.")
        return this
    }

    /**
     * No other initializer has to run before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
