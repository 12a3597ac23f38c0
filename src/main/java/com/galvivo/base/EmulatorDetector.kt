package com.galvivo.base

import android.app.Activity
import android.os.Build

/**
 * Tells whether the game runs on an emulator, from what the build of the system says of itself.
 */
class EmulatorDetector(private val activity: Activity) {
    /** What was found: the emulator's name and the build property that gave it away. */
    data class EmulatorInfo(val emulatorName: String, val cause: String)

    /** The emulator the game runs on, or null on a device. */
    fun checkEmulator(): EmulatorInfo? {
        if (Android.isGPGEmulator(activity)) return EmulatorInfo("GooglePlayGames", "feature=$GPG_FEATURE")
        return detect()
    }

    companion object {
        internal const val GPG_FEATURE = "com.google.android.play.feature.HPE_EXPERIENCE"

        private val signs = listOf(
            Triple("Genymotion", "MANUFACTURER") { Build.MANUFACTURER.contains("Genymotion", true) },
            Triple("BlueStacks", "MODEL") { Build.MODEL.contains("BlueStacks", true) },
            Triple("Nox", "BOARD") { Build.BOARD.contains("nox", true) },
            Triple("AndroidEmulator", "HARDWARE") { Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" },
            Triple("AndroidEmulator", "FINGERPRINT") { Build.FINGERPRINT.startsWith("generic") },
            Triple("AndroidEmulator", "PRODUCT") { Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator") },
            Triple("AndroidEmulator", "MODEL") { Build.MODEL.contains("Android SDK built for") }
        )

        internal fun detect(): EmulatorInfo? = signs.firstOrNull { it.third() }?.let { (name, property) ->
            EmulatorInfo(name, "$property=${Build::class.java.getField(property).get(null)}")
        }
    }
}
