/*
 * When a local push's alarm broadcast arrives, reads its PushResource from the intent and drops it
 * from the stored schedule. If PushImpl.showsNow allows a local push, it posts a notification
 * whose tap starts the game's launcher intent, carrying the push's noticeID, active and
 * broadcastAction.
 */
package com.galvivo.push.local

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl

/**
 * Shows a local push when its alarm fires (while the game runs, only if the game asked for that);
 * tapping it opens the game.
 */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val resource = intent.getSerializableExtra(PushResourceHandler.EXTRA_RESOURCE) as? PushResource ?: return
        val push = resource.data
        // The push is removed before the showsNow check, so a push held back while the game runs
        // is still gone from the schedule.
        PushResourceHandler.remove(context, push.noticeID)
        if (!PushImpl.showsNow(isLocal = true)) return

        val open = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .putExtra("noticeID", push.noticeID)
            .putExtra("active", push.active)
            .putExtra("broadcastAction", push.broadcastAction)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The noticeID serves as the request code, which keeps each push's PendingIntent apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the same id.
        val contentIntent = PendingIntent.getActivity(context, push.noticeID, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        PushConfig.notify(context, push.noticeID, push.title, push.msg, push.bigmsg, push.ticker, contentIntent)
    }
}
