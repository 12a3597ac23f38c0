package com.galvivo.module.interfaces.iapv4

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.standalone.HiveLifecycle

/** The module that asks a refunded player to pay back before playing on. */
interface Repayment : HiveModule {
    fun showRepayment(activity: Activity, account: HiveLifecycle.HiveAccount? = null, startGameListener: () -> Unit)
}
