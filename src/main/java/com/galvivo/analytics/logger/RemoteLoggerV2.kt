package com.galvivo.analytics.logger

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Log lines bound for the analytics server. They are stacked until they are sent, or discarded
 * (e.g. when the signed-in account goes away).
 */
object RemoteLoggerV2 {
    data class Entry(val type: String, val tag: String, val message: String, val isSdkLog: Boolean, val time: Long)

    /** Only the newest lines are kept while nothing sends them (hive_config maxGameLogSize). */
    var maxStackedLogs = 50

    internal val stackedLogs = ConcurrentLinkedQueue<Entry>()

    fun log(type: String, tag: String, message: String, isSdkLog: Boolean) {
        stackedLogs.add(Entry(type, tag, message, isSdkLog, System.currentTimeMillis()))
        while (stackedLogs.size > maxStackedLogs) stackedLogs.poll()
    }

    fun discardStackedLog() {
        stackedLogs.clear()
    }
}
