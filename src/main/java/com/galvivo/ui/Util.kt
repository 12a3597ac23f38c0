package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.galvivo.core.configuration.HiveOrientation

/**
 * Screen helpers for the SDK's own screens.
 */
object Util {
    /** The system UI visibility flags the game keeps (hive_config systemUI); 0 leaves them alone. */
    @JvmStatic
    var systemUI = 0

    /** The game's system UI flags on the SDK's window too, so its bars stay as the game has them. */
    fun hideSystemUI(window: Window?) {
        if (systemUI > 0) window?.decorView?.systemUiVisibility = systemUI
    }

    /** Puts the game's system UI flags back whenever the system shows its bars again. */
    fun setOnSystemUiVisibilityChangeListener(decorView: View?) {
        if (systemUI <= 0) return
        decorView?.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == 0) decorView.systemUiVisibility = systemUI
        }
    }

    /**
     * The orientation an SDK screen takes: the configured one, else that of the calling activity,
     * else the activity behind it.
     */
    fun getSystemScreenOrientation(activity: Activity?, hiveOrientation: HiveOrientation): Int = when (hiveOrientation) {
        HiveOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        HiveOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> when (activity?.resources?.configuration?.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_BEHIND
        }
    }

    fun isPortrait(context: Context): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** The whole display in pixels, bars included. */
    @Suppress("DEPRECATION")
    fun getScreenSize(activity: Activity): Point =
        Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }

    /** A float resource of the SDK's by name (e.g. a share of the screen), 0 when there is none. */
    fun getFloat(context: Context, name: String): Float {
        val id = context.resources.getIdentifier(name, "dimen", context.packageName)
        if (id == 0) return 0f
        return TypedValue().also { context.resources.getValue(id, it, true) }.float
    }

    /** Keeps the view's window out of the display cutout. */
    fun setDisplayCutoutNever(view: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val window = (view.context as? Activity)?.window ?: return
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER
        }
    }

    /** Does the same each time the view is attached to a window. */
    fun setOnDisplayCutoutNever(view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = setDisplayCutoutNever(v)
            override fun onViewDetachedFromWindow(v: View) = Unit
        })
    }
}
