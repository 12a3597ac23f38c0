package com.galvivo.core.configuration

/** The orientation the SDK's screens take; ALL follows the device. */
enum class HiveOrientation(val value: String) {
    ALL("all"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    companion object {
        /** Matches hive_config's hiveOrientation case-insensitively; anything else is ALL. */
        @JvmStatic
        fun getEnum(value: String?): HiveOrientation =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: ALL
    }
}
