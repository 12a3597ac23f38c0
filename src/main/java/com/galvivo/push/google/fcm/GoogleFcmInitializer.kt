/*
 * Jetpack App Startup entry that plugs the FCM backend into the push module. After the core and
 * Hive initializers have run, create registers this object with HiveModuleManager and adds an Fcm
 * instance built on the application context to PushImpl.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.GoogleFcm
import com.galvivo.push.PushImpl

internal class GoogleFcmInitializer: Initializer<GoogleFcmInitializer>, GoogleFcm {

    override fun create(context: Context): GoogleFcmInitializer {
        HiveModuleManager.discover(this)
        PushImpl.addRemotePushInstance(Fcm(context.applicationContext , PushImpl.RemotePushType.FCM))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    /**
     * Reports this module's version and the Firebase messaging version under ModuleCheckName keys.
     */
    override fun getVersionInfo(): Map<String, String>? {
        val versionMap = HashMap<String,String>()
        versionMap[ModuleCheckName.hive_Push_Google_Fcm] = "24.2.0"
        runCatching {
            versionMap[ModuleCheckName.firebase_Messaging] = "23.2.1"
        }
        return versionMap
    }
}
