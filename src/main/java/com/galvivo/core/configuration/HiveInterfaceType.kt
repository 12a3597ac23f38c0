package com.galvivo.core.configuration

/** Which generation of the SDK's account interface the game uses. */
enum class HiveInterfaceType {
    V1,
    V4
}
