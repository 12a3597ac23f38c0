package com.galvivo.permission

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import com.galvivo.Configuration

/** The app's runtime permissions that the permission view tells the player about. */
object CheckPermission {
    /** Set once the permission view has been handled; the view is skipped from then on. */
    var isChecked = false

    private var isEnableRequestStoragePermission = false

    /** The app's dangerous permissions that are not granted yet; storage ones only when enabled. */
    val shouldShowRationalePermissions: List<String>
        get() {
            val context = Configuration.getContext()
            val packageManager = context.packageManager
            val requested = packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: return emptyList()
            return requested.filter { permission ->
                (isEnableRequestStoragePermission || !permission.endsWith("_EXTERNAL_STORAGE")) &&
                    context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED &&
                    runCatching { packageManager.getPermissionInfo(permission, 0).protection == PermissionInfo.PROTECTION_DANGEROUS }.getOrDefault(false)
            }
        }

    fun setEnableRequestStoragePermission() {
        isEnableRequestStoragePermission = true
    }
}
