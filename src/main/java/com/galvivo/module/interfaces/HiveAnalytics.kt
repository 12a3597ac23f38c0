package com.galvivo.module.interfaces

import android.app.Activity
import com.galvivo.module.HiveModule

/** The analytics module, told when the game's activity pauses (also before a crash). */
interface HiveAnalytics : HiveModule {
    fun onPause(activity: Activity)
}
