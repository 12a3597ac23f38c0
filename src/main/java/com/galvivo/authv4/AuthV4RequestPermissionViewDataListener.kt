package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/** Logs the permission view data's answer for the game's call, then hands it to the game's listener. */
internal class AuthV4RequestPermissionViewDataListener(
    private val callMethodName: String,
    private val listener: Permission.PermissionViewDataListener,
) : Permission.PermissionViewDataListener {
    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, callMethodName, "$result")
        listener.onPermissionViewData(result, data)
    }
}
