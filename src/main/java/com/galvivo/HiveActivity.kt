/*
 * Relays a host activity's lifecycle to OnActivityLifecycle listeners held in a copy-on-write
 * list, and keeps as recentActivity the activity last seen in onCreate, onStart or onResume. The
 * host must call these methods from its own callbacks, because the SDK learns of them only through
 * this object. Every callback except onBackPressed reaches every listener. onBackPressed stops at
 * the first listener that returns true. Code that needs the activity calls isActivityInitialized
 * before it reads recentActivity.
 */
package com.galvivo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import com.galvivo.core.Configuration
import com.galvivo.core.HiveContext
import com.galvivo.ui.OnActivityLifecycle
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the game's activity calls from each of its lifecycle methods. It keeps the most recent
 * activity and passes every callback on to the registered listeners, in the order they registered.
 */
object HiveActivity {
    /**
     * It is lateinit, so reading it before the first onCreate, onStart or onResume throws
     * UninitializedPropertyAccessException. onDestroy leaves it as it was.
     */
    lateinit var recentActivity: Activity

    /**
     * Each forEach walks a snapshot of the list, so a listener that registers or unregisters one
     * from inside a callback changes only later dispatches.
     */
    private val listeners = CopyOnWriteArrayList<OnActivityLifecycle>()

    @JvmStatic
    fun isActivityInitialized(): Boolean = this::recentActivity.isInitialized

    @JvmStatic
    fun registerHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Adding a listener that is already present (compared by equals) keeps one entry, so that
        // listener is still called once per callback.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(listener: OnActivityLifecycle) {
        // Removing a listener that is not registered does nothing.
        listeners.remove(listener)
    }

    /** The base context an activity attaches, in the game's language (as HiveUiActivity does). */
    @JvmStatic
    fun attachBaseContext(context: Context): Context =
        if (Configuration.gameLanguage.isEmpty()) context else HiveContext.wrap(context, Configuration.gameLanguage)

    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // It is set before the dispatch, so a listener that reads recentActivity during onCreate
        // sees the activity passed in.
        recentActivity = activity
        listeners.forEach { it.onCreate(activity, savedInstanceState) }
    }

    /**
     * Unlike onCreate, onStart and onResume, onRestart leaves recentActivity unchanged.
     */
    @JvmStatic
    fun onRestart(activity: Activity) = listeners.forEach { it.onRestart(activity) }

    @JvmStatic
    fun onStart(activity: Activity) {
        recentActivity = activity
        listeners.forEach { it.onStart(activity) }
    }

    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) = listeners.forEach { it.onNewIntent(activity, intent) }

    @JvmStatic
    fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) =
        listeners.forEach { it.onRestoreInstanceState(activity, savedInstanceState, persistentState) }

    @JvmStatic
    fun onResume(activity: Activity) {
        recentActivity = activity
        listeners.forEach { it.onResume(activity) }
    }

    @JvmStatic
    fun onSaveInstanceState(activity: Activity, outState: Bundle) = listeners.forEach { it.onSaveInstanceState(activity, outState) }

    @JvmStatic
    fun onPause(activity: Activity) = listeners.forEach { it.onPause(activity) }

    @JvmStatic
    fun onStop(activity: Activity) = listeners.forEach { it.onStop(activity) }

    @JvmStatic
    fun onDestroy(activity: Activity) = listeners.forEach { it.onDestroy(activity) }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) = listeners.forEach { it.onWindowFocusChanged(activity, hasFocus) }

    @JvmStatic
    fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) = listeners.forEach { it.onConfigurationChanged(activity, newConfig) }

    @JvmStatic
    fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) =
        listeners.forEach { it.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig) }

    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        listeners.forEach { it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults) }

    @JvmStatic
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    /** True when a listener consumed the back press. */
    @JvmStatic
    fun onBackPressed(): Boolean = listeners.any { it.onBackPressed() }
}
