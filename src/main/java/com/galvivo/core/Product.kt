package com.galvivo.core

/**
 * The game app's own build, as its package says.
 */
object Product {
    val buildVersion: String
        get() = HiveCoreInitializer.initContext.let {
            runCatching { it.packageManager.getPackageInfo(it.packageName, 0).versionName }.getOrNull() ?: ""
        }
}
