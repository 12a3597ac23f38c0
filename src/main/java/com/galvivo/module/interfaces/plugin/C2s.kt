package com.galvivo.module.interfaces.plugin

import com.galvivo.module.HiveModule

/** The module that carries a game's data over from the older SDK. */
interface C2s : HiveModule {
    /** Moves the older SDK's stored data to this one; true when it did. */
    fun migrateSdkv1PropData(): Boolean
}
