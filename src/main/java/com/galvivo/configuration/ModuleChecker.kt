package com.galvivo.configuration

import com.galvivo.module.HiveModuleManager
import org.json.JSONObject

/**
 * The versions the registered modules report, for the log and for the server.
 */
object ModuleChecker {
    private val versionInfo: Map<String, String>
        get() = HiveModuleManager.getHiveModules()
            .flatMap { module -> module.versionInfo.orEmpty().entries }
            .filter { it.key != null && it.value != null }
            .associate { it.key to it.value }
            .toSortedMap()

    val logHiveModuleVersionInfo: String
        get() = versionInfo.entries.joinToString("\n") { (name, version) -> "$name: $version" }

    /** Adds each module's version to the JSON object, under its ModuleCheckName. */
    fun includeJsonDataHiveModuleVersionInfo(json: JSONObject) {
        versionInfo.forEach { (name, version) -> json.put(name, version) }
    }
}
