/*
 * Receives FCM messages and turns their data payload into a push intent for the SDK.
 * onMessageReceived makes sure an app context is available, copies each data entry into Intent
 * extras, converts three numeric fields, and passes the extras through
 * PushConfig.setReceiveDataNew and setReceiveData. If the resulting intent allows it, the push
 * type is set. When a broadcast action is given, the intent is rebroadcast within the app's own
 * package.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig

class MessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A message carrying this key is dropped without any processing or logging.
        if (remoteMessage.data.containsKey("af-uinstall-tracking")) return

        // Uses the SDK's stored context when it is set. Otherwise the service's application
        // context is stored for later use, and the base context is used for this message.
        val context: Context = if (HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext
        } else {
            baseContext.also { ctx ->
                HiveCoreInitializer.initContext = ctx.applicationContext
            }
        }

        LoggerImpl.dL("[FirebaseMsgService] From: ${remoteMessage.from}")
        LoggerImpl.dR("[FirebaseMsgService] From")
        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            LoggerImpl.dL("[FirebaseMsgService] Message data payload: $data")
            LoggerImpl.dR("[FirebaseMsgService] Message data payload")

            val extras = Intent()
            for (key in data.keys) {
                LoggerImpl.dL("[FirebaseMsgService] $key = ${data[key]}")
                extras.putExtra(key, data[key])
            }

            // Turns these values into Int extras, so noticeID "12" becomes 12. A non-numeric value
            // throws NumberFormatException, which runCatching swallows, leaving that field and the
            // ones after it as strings.
            runCatching {
                extras.getStringExtra("noticeID")?.apply {
                    extras.putExtra("noticeID", toInt())
                }
                extras.getStringExtra("buckettype")?.apply {
                    extras.putExtra("buckettype", toInt())
                }
                extras.getStringExtra("bucketsize")?.apply {
                    extras.putExtra("bucketsize", toInt())
                }
            }

            extras.putExtra("isRemotePush", true)

            val pushPayload = PushConfig.setReceiveDataNew(context, extras)
            // Handling stops on a null intent or when isRemotePushOperation is false; the flag
            // counts as true when absent.
            val pushIntent = PushConfig.setReceiveData(context, pushPayload) ?: return
            if (!pushIntent.getBooleanExtra("isRemotePushOperation", true)) {
                return
            }

            LoggerImpl.d("[FirebaseMsgService] setPushType")
            PushConfig.setPushType(context, pushIntent)

            val broadcastAction = pushIntent.getStringExtra("broadcastAction")
            if (!broadcastAction.isNullOrBlank()) {
                LoggerImpl.d("[FirebaseMsgService] start broadcasting : $broadcastAction")
                val broadcast = Intent(broadcastAction)
                // Restricting the broadcast to this package means only receivers in this app get
                // it.
                broadcast.setPackage(context.packageName)
                broadcast.putExtras(pushIntent)
                LoggerImpl.d("[FirebaseMsgService] context.getPackageName() : ${context.packageName}")
                context.sendBroadcast(broadcast)
            }
        }

        // The notification part is only logged and is not passed to PushConfig.
        remoteMessage.notification?.let {
            LoggerImpl.d("[FirebaseMsgService] Message Notification Body: ${it.body}")
        }
    }
}
