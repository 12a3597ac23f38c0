// Stand-ins for Kakao AdFit internals that no registry serves, with just the members that
// com.kakao.adfit.support calls: the SDK logger, display URL settings, view exposure, dp
// conversion, the permission check and the service registry.
package com.kakao.adfit.support

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.util.Log
import android.view.View

internal object SdkLogger {
    private var enabled = true

    fun setup(context: Context) {
        enabled = true
    }

    fun info(message: String) {
        if (enabled) Log.i("AdFit", message)
    }

    fun debug(message: String) {
        if (enabled) Log.d("AdFit", message)
    }
}

internal class DisplayUrlConfig {
    /** A base URL set by the host replaces the default one. */
    var baseUrl: String? = null

    fun resolve(defaultUrl: String): String? = baseUrl ?: defaultUrl

    companion object {
        val instance = DisplayUrlConfig()
    }
}

internal object DisplayUtils {
    fun dpToPx(context: Context, dp: Int): Int =
        (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}

internal object ExposureCalculator {
    /**
     * Share of the view's area that is on screen, 0 when the view is hidden, smaller than the
     * minimum size, or less visible than the cutoff.
     */
    fun calculateRatio(view: View, minWidth: Int, minHeight: Int, ratioCutoff: Float): Float {
        if (!view.isShown || view.width < minWidth || view.height < minHeight) return 0f
        val visible = Rect()
        if (!view.getGlobalVisibleRect(visible)) return 0f
        val total = view.width.toFloat() * view.height
        if (total <= 0f) return 0f
        val ratio = (visible.width().toFloat() * visible.height()) / total
        return if (ratio < ratioCutoff) 0f else ratio.coerceAtMost(1f)
    }
}

internal object NetworkPermissionChecker {
    fun hasRequiredPermissions(context: Context): Boolean =
        listOf(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE).all {
            context.checkCallingOrSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }
}

internal object ServiceRegistry {
    /** AdFit's background services are not part of this project: nothing to register. */
    fun registerAll(context: Context) = Unit
}
