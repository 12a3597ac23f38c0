package com.galvivo.push.local

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Shows a local push when its alarm fires; tapping it opens the game.
 */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val resource = intent.getSerializableExtra(PushResourceHandler.EXTRA_RESOURCE) as? PushResource ?: return
        val push = resource.data
        PushResourceHandler.remove(context, push.noticeID)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Notices", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .putExtra("noticeID", push.noticeID)
            .putExtra("active", push.active)
            .putExtra("broadcastAction", push.broadcastAction)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val contentIntent = PendingIntent.getActivity(context, push.noticeID, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        @Suppress("DEPRECATION")
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
        builder.setSmallIcon(icon)
            .setContentTitle(push.title)
            .setContentText(push.msg)
            .setTicker(push.ticker)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        if (push.bigmsg.isNotEmpty()) builder.setStyle(Notification.BigTextStyle().bigText(push.bigmsg))
        manager.notify(push.noticeID, builder.build())
    }

    companion object {
        const val CHANNEL_ID = "hive_local_push"
    }
}
