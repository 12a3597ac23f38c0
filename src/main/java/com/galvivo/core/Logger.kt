/*
 * Sends each log line through one gate. coreLog and protocolLog are checked against
 * logFilter.coreLog and coreLogEnable, while v, d, i, w and e are checked against
 * logFilter.serviceLog and logEnable. A line below its level is dropped entirely, and so is any
 * line where the type or the level is None. A line that passes is written to logcat only while its
 * switch is on, but every listener receives it either way. Because listeners sit in a
 * copy-on-write list, adding or removing one during delivery does not disturb the iteration
 * already running.
 */
package com.galvivo.core

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * SDK log output. Core and protocol logs follow coreLogEnable and logFilter.coreLog, the others
 * follow logEnable and logFilter.serviceLog. Each line that passes the filter reaches logcat while
 * its switch is on, and every registered listener.
 */
object Logger {
    private const val TAG = "Hive"
    private const val CORE_TAG = "HiveCore"
    private const val PROTOCOL_TAG = "HiveProtocol"

    /**
     * Declaration order is the severity order that log() compares with <, so a new level must be
     * placed by severity. None comes last and only ever means "off".
     */
    enum class LogType { Verbose, Debug, Info, Warning, Error, None }

    class LogFilter(var coreLog: LogType = LogType.Verbose, var serviceLog: LogType = LogType.Verbose)

    interface OnLoggerListener {
        fun onLogEvent(type: LogType, tag: String, message: String)
    }

    @JvmStatic
    var logEnable = false

    @JvmStatic
    var coreLogEnable = false

    @JvmStatic
    var logFilter = LogFilter()

    /**
     * addListener skips null and any listener already present, so each listener receives a line
     * once.
     */
    private val listeners = CopyOnWriteArrayList<OnLoggerListener>()

    fun addListener(listener: OnLoggerListener?) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: OnLoggerListener?) {
        listeners.remove(listener)
    }

    fun coreLog(message: String, type: LogType = LogType.Debug) = log(type, CORE_TAG, message, true)

    fun protocolLog(message: String, type: LogType = LogType.Debug) = log(type, PROTOCOL_TAG, message, true)

    fun v(message: String) = v(TAG, message)
    fun v(tag: String, message: String) = log(LogType.Verbose, tag, message, false)

    fun d(message: String) = d(TAG, message)
    fun d(tag: String, message: String) = log(LogType.Debug, tag, message, false)

    fun i(message: String) = i(TAG, message)
    fun i(tag: String, message: String) = log(LogType.Info, tag, message, false)

    fun w(message: String) = w(TAG, message)
    fun w(tag: String, message: String) = log(LogType.Warning, tag, message, false)

    fun e(message: String) = e(TAG, message)
    fun e(tag: String, message: String) = log(LogType.Error, tag, message, false)

    private fun log(type: LogType, tag: String, message: String, core: Boolean) {
        val level = if (core) logFilter.coreLog else logFilter.serviceLog
        // Example: with serviceLog at Info, d() (Debug < Info) returns here and neither logcat nor
        // any listener sees it, while w() passes on.
        if (type == LogType.None || level == LogType.None || type < level) return
        // The enable switches gate only logcat. Listeners below still receive lines that passed
        // the filter even when both switches are off.
        if (if (core) coreLogEnable else logEnable) {
            // else maps only Error, since a None type has already returned above.
            val priority = when (type) {
                LogType.Verbose -> Log.VERBOSE
                LogType.Debug -> Log.DEBUG
                LogType.Info -> Log.INFO
                LogType.Warning -> Log.WARN
                else -> Log.ERROR
            }
            Log.println(priority, tag, message)
        }
        listeners.forEach { it.onLogEvent(type, tag, message) }
    }
}
