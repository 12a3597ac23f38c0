/*
 * Defines the callback that HiveUiActivity drives: every lifecycle method is a no-op by default,
 * so a subclass overrides only what it needs. Its two flags are written by the hosting activity
 * and control whether its registry entry survives destruction. The nested class turns creation
 * into a single rebuild hook.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

/**
 * 액티비티 라이프사이클 콜백
 */
abstract class OnActivityLifecycle {
    /**
     * Set by HiveUiActivity.recreate and cleared in its onCreate; while true, onDestroy leaves
     * this callback registered.
     */
    var isRecreated = false
    /**
     * Set by HiveUiActivity.finish before the activity finishes and never cleared here.
     */
    var isCalledFinish: Boolean = false

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onRestart(activity: Activity) {}

    open fun onStart(activity: Activity) {}

    open fun onNewIntent(activity: Activity, intent: Intent?) {}

    open fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {}

    open fun onResume(activity: Activity) {}

    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}

    open fun onPause(activity: Activity) {}

    open fun onStop(activity: Activity) {}

    open fun onDestroy(activity: Activity) {}

    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}

    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}

    open fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {}

    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}

    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    /**
     * Return true to consume the back press; the default false lets the activity run its default
     * back handling.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

    /**
     * A screen that builds itself whenever its activity is created (also after a recreation) and
     * hears the activity results.
     */
    abstract class ActivityLifecycleCallback : OnActivityLifecycle() {
        abstract fun onActivityRestart(activity: Activity)

        open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

        /**
         * Runs on the first creation and on every recreation; savedInstanceState is not passed on.
         */
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) = onActivityRestart(activity)

        /**
         * Drops the activity argument and forwards to the three-argument overload that subclasses
         * override.
         */
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
            onActivityResult(requestCode, resultCode, data)
    }
}
