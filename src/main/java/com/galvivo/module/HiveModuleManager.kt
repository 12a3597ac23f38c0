package com.galvivo.module

import com.galvivo.core.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * The modules present in this game, registered by their androidx.startup initializers.
 */
object HiveModuleManager {
    private val modules = ConcurrentHashMap<String, HiveModule>()

    @JvmStatic
    fun discover(module: HiveModule) {
        modules[module.hiveModuleName] = module
        Logger.coreLog("[HiveModuleManager] discovered ${module.hiveModuleName}")
    }

    /** The module registered under the name (a module interface's class name), or null. */
    @JvmStatic
    fun getHiveModule(name: String): HiveModule? = modules[name]

    @JvmStatic
    fun getHiveModules(): Collection<HiveModule> = modules.values
}
