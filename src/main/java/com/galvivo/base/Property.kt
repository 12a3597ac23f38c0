package com.galvivo.base

import com.galvivo.core.PropertyManager

/**
 * The SDK's own state on the device (accounts, agreements, flags), under the keys of AuthKeys and
 * AuthV4Keys. setValue changes it at once; writeProperties keeps it across restarts.
 */
class Property private constructor() {
    private val store: PropertyManager
        get() = PropertyManager.getInstance(FILE_NAME)

    fun getValue(key: String): String? = store.get(key)

    fun getValue(key: String, defaultValue: String): String = store.get(key) ?: defaultValue

    fun setValue(key: String, value: String?) = store.set(key, value)

    fun removeValue(key: String) = store.remove(key)

    fun writeProperties(): Boolean = store.write()

    companion object {
        const val FILE_NAME = "HiveProperty.dat"

        @JvmField
        val INSTANCE = Property()
    }
}
