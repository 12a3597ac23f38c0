package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/** Logs the permission view data's answer for the game's call, then hands it to the game's listener. */
internal class AuthImplRequestPermissionViewDataClosure(
    private val callMethodName: String,
    private val listener: Permission.PermissionViewDataListener,
) : Permission.PermissionViewDataListener {
    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        LoggerImpl.apiCallbackLog(Auth.TAG, callMethodName, "$result")
        listener.onPermissionViewData(result, data)
    }
}
