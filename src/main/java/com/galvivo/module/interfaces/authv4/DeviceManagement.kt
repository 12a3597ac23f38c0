package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.standalone.HiveLifecycle

/** The module with the screens where a player manages the devices their account is used on. */
interface DeviceManagement : HiveModule {
    fun show(activity: Activity, account: HiveLifecycle.HiveAccount, isEmailVerify: Boolean, listener: (ResultAPI) -> Unit)
}
