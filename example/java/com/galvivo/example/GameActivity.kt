// The host's part: stands in for the game engine's activity, which hands its lifecycle to the SDK.
package com.galvivo.example

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.HiveActivity
import com.unity3d.player.UnityPlayer

/**
 * Each override hands this activity and the same arguments to HiveActivity, so
 * HiveActivity.recentActivity names this instance after onCreate, onStart or onResume.
 */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It is set before HiveActivity.onCreate, so UnityPlayer.currentActivity already names
        // this activity while the SDK's listeners handle onCreate.
        UnityPlayer.currentActivity = this
        HiveActivity.onCreate(this, savedInstanceState)
    }

    /**
     * On the way up (start, restart, resume), the framework's method runs first and the SDK hears
     * of it after.
     */
    override fun onStart() { super.onStart(); HiveActivity.onStart(this) }
    override fun onRestart() { super.onRestart(); HiveActivity.onRestart(this) }
    override fun onResume() { super.onResume(); HiveActivity.onResume(this) }
    /**
     * On the way down (pause, stop, destroy), the SDK hears first, before the framework's method
     * moves the activity out of its state.
     */
    override fun onPause() { HiveActivity.onPause(this); super.onPause() }
    override fun onStop() { HiveActivity.onStop(this); super.onStop() }
    override fun onDestroy() { HiveActivity.onDestroy(this); super.onDestroy() }
    override fun onNewIntent(intent: Intent?) { super.onNewIntent(intent); HiveActivity.onNewIntent(this, intent) }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); HiveActivity.onSaveInstanceState(this, outState) }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); HiveActivity.onWindowFocusChanged(this, hasFocus) }
    override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); HiveActivity.onConfigurationChanged(this, newConfig) }

    /**
     * Every registered listener gets the result with the original request code, so each listener
     * must ignore codes it did not issue.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * The framework's default, which finishes the activity, runs only when no listener consumed
     * the press.
     */
    override fun onBackPressed() {
        if (!HiveActivity.onBackPressed()) super.onBackPressed()
    }
}
