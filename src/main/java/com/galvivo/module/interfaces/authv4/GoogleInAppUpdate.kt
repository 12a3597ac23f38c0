package com.galvivo.module.interfaces.authv4

import com.galvivo.module.HiveModule

/** The module that runs Google Play's in-app update. */
interface GoogleInAppUpdate : HiveModule {
    /** Starts a flexible or immediate update (AppUpdate.AppUpdateType); the listener follows it. */
    fun launchAppUpdateFlow(appUpdateType: Int, listener: UpdateFlowListener)

    /** Installs a downloaded update (the game restarts). */
    fun completeUpdate()

    interface UpdateFlowListener {
        fun onDownloading()
        fun onDownloaded()
        fun onNotAvailable()
        fun onCanceled()
        fun onDeveloperTriggered()
    }
}
