package com.galvivo

/** Device helpers for the game: asking the player for runtime permissions. */
object PlatformHelper {
    const val TAG = "PlatformHelper"

    /** Gets the permissions the player granted and those the player denied. */
    fun interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, granted: Array<String>, denied: Array<String>)
    }
}
