package com.galvivo.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.galvivo.base.Property
import org.json.JSONObject

/**
 * Push settings shared by the local and remote push paths: the remote push's sender ids, how a
 * received remote push becomes a notification, and what its tap leaves behind.
 */
object PushConfig {
    const val TAG = "HivePush"
    private const val CHANNEL_ID = "hive_push"

    fun loadSenderIDs(context: Context): Array<String>? =
        Property.INSTANCE.getValue(PushKeys.SENDER_IDS)?.split(',')?.filter { it.isNotEmpty() }?.toTypedArray()

    fun saveSenderIDs(context: Context, senderIDs: Array<String>) {
        Property.INSTANCE.setValue(PushKeys.SENDER_IDS, senderIDs.joinToString(","))
        Property.INSTANCE.writeProperties()
    }

    /** The received payload with what the tap needs: the game to open (its launcher activity by default). */
    fun setReceiveDataNew(context: Context, extras: Intent): Intent {
        if (extras.getStringExtra("packageName").isNullOrBlank()) extras.putExtra("packageName", context.packageName)
        if (extras.getStringExtra("className").isNullOrBlank()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.let { extras.putExtra("className", it.className) }
        }
        return extras
    }

    /**
     * The intent the notification's tap starts (NotificationMessage), or null for a push without a
     * message; while the game runs it is shown only if the game asked for that (isRemotePushOperation).
     */
    fun setReceiveData(context: Context, payload: Intent): Intent? {
        if (payload.getStringExtra("msg").isNullOrBlank()) return null
        return Intent(payload).setClass(context, NotificationMessage::class.java)
            .putExtra("isRemotePushOperation", PushImpl.showsNow(isLocal = false))
    }

    /** Shows the push as a notification whose tap starts the intent. */
    fun setPushType(context: Context, pushIntent: Intent) {
        val noticeID = pushIntent.getIntExtra("noticeID", 0)
        val badge = (Property.INSTANCE.getValue(PushKeys.BADGE)?.toIntOrNull() ?: 0) + 1
        Property.INSTANCE.setValue(PushKeys.BADGE, badge.toString())
        pushIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tap = PendingIntent.getActivity(context, noticeID, pushIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        notify(context, noticeID, pushIntent.getStringExtra("title") ?: "", pushIntent.getStringExtra("msg") ?: "",
            pushIntent.getStringExtra("bigmsg") ?: "", pushIntent.getStringExtra("ticker") ?: "", tap, badge)
        MsgsOfNoticeID.add(noticeID)
    }

    /** Posts one notification of the SDK's channel. */
    fun notify(context: Context, id: Int, title: String, msg: String, bigmsg: String, ticker: String, tap: PendingIntent, number: Int = 0) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notices", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
        builder.setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(msg)
            .setTicker(ticker)
            .setNumber(number)
            .setAutoCancel(true)
            .setContentIntent(tap)
        if (bigmsg.isNotEmpty()) builder.setStyle(Notification.BigTextStyle().bigText(bigmsg))
        manager.notify(id, builder.build())
    }

    /** Keeps the push the player opened last. */
    fun saveReceivedPush(context: Context, extras: Bundle) {
        val push = JSONObject()
        extras.keySet().forEach { key -> push.put(key, extras.get(key)?.toString()) }
        Property.INSTANCE.setValue(PushKeys.RECEIVED_PUSH, push.toString())
        Property.INSTANCE.writeProperties()
    }

    /** The player has seen the pushes: the count shown on the next notification starts again. */
    fun clearBadge(context: Context) {
        Property.INSTANCE.setValue(PushKeys.BADGE, "0")
        Property.INSTANCE.writeProperties()
    }
}
