package com.galvivo.push

/**
 * Push settings shared by the local and remote push paths.
 */
object PushConfig {
    const val TAG = "HivePush"
}
