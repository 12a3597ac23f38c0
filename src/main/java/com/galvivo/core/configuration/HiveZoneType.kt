package com.galvivo.core.configuration

/** The server zone the game talks to; the names are the upper-case values of hive_config's zone. */
enum class HiveZoneType(val value: String) {
    SANDBOX("sandbox"),
    REAL("real")
}
