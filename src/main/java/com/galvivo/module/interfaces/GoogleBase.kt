package com.galvivo.module.interfaces

import android.app.Activity
import com.galvivo.module.HiveModule

/** The module that reads Google Play services' device data. */
interface GoogleBase : HiveModule {
    /** The advertising id and whether ad tracking is limited. */
    @Deprecated("The SDK reads the advertising id through base.Android")
    fun getAdvertisingClientInfo(activity: Activity, callback: (advertisingId: String?, isLimitAdTracking: Boolean) -> Unit)
}
