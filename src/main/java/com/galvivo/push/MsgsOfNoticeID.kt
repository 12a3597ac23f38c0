/*
 * Tracks the notification ids of the remote pushes on show in one comma-separated property, so
 * that clearAllMsgs can cancel each of them and then empty the list. Both add and clearAllMsgs
 * write the properties at once.
 */
package com.galvivo.push

import android.app.NotificationManager
import android.content.Context
import com.galvivo.base.Property

/** The notices of the remote pushes on show, so that opening one clears them all. */
object MsgsOfNoticeID {
    fun add(noticeID: Int) {
        val ids = ids() + noticeID
        Property.INSTANCE.setValue(PushKeys.NOTICE_IDS, ids.joinToString(","))
        Property.INSTANCE.writeProperties()
    }

    fun clearAllMsgs(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ids().forEach { manager.cancel(it) }
        Property.INSTANCE.setValue(PushKeys.NOTICE_IDS, "")
        Property.INSTANCE.writeProperties()
    }

    /**
     * Parts that are not numbers are dropped, and a missing property gives an empty set. For
     * example, "3,x,3" becomes {3}, so adding an id already listed changes nothing.
     */
    private fun ids(): Set<Int> =
        Property.INSTANCE.getValue(PushKeys.NOTICE_IDS)?.split(',')?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
}
