/*
 * Sends a runtime permission request to the most recent game activity. When that activity passes
 * the platform's answer back through onRequestPermissionsResult, it splits the answer into granted
 * and denied lists for the waiting listener. Only one listener is held between the two calls, and
 * it is called once and then cleared.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI

/** Asks the player for runtime permissions through the game's activity and reports the answer. */
object PlatformHelperImpl {
    private const val REQUEST_USER_PERMISSIONS = 0x4856

    private var pendingListener: PlatformHelper.RequestUserPermissionsListener? = null

    /**
     * An empty list or an activity that is not initialised fails at once with an invalid-parameter
     * result, and no request is made. Otherwise the listener is held until the answer, and a
     * second call made before then replaces it.
     */
    fun requestUserPermissions(request: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        if (request.isEmpty() || !HiveActivity.isActivityInitialized()) {
            listener.onRequestUserPermissions(ResultAPI(-1, ResultAPI.Code.PlatformHelperInvalidParam, "no permission or no activity"), emptyArray(), emptyArray())
            return
        }
        pendingListener = listener
        HiveActivity.recentActivity.requestPermissions(request.toTypedArray(), REQUEST_USER_PERMISSIONS)
    }

    /** Nothing this helper starts answers through an activity result. */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Answers that carry another request code belong to other code and are ignored.
        if (requestCode != REQUEST_USER_PERMISSIONS) return
        val listener = pendingListener ?: return
        pendingListener = null
        // Example: permissions [A, B] with grantResults [GRANTED, DENIED] give granted [A] and
        // denied [B]. A permission with no grant entry counts as denied.
        val granted = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
        val denied = permissions.filter { it !in granted }
        listener.onRequestUserPermissions(ResultAPI(), granted.toTypedArray(), denied.toTypedArray())
    }
}
