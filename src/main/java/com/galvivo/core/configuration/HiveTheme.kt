/*
 * Two themes; lowerCaseValue lower-cases each name under Locale.US.
 */
package com.galvivo.core.configuration

import java.util.Locale

enum class HiveTheme(val value: String) {
    HiveLight("hiveLight"),
    HiveDark("hiveDark");

    val lowerCaseValue: String
        get() = value.lowercase(Locale.US)
}
