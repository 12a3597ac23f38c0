/*
 * Forwards every log call to LoggerImpl.logBase with output target Both and a false final flag.
 * The level methods differ only in the LogType they pass, while apiCalledLog passes the string
 * "Trace" instead. LogFilter mirrors the core logger's filter and converts each field by enum
 * constant name. The logFilter property reads and writes LoggerImpl's filter directly.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl
import kotlin.jvm.JvmStatic

object Logger {

    /**
     * JvmOverloads adds a v(message) overload for Java callers, which logs with a null tag.
     */
    @JvmStatic
    @JvmOverloads
    fun v(tag: String? = null, message: String) = log(tag = tag, message = message)

    @JvmStatic
    @JvmOverloads
    fun d(tag: String? = null, message: String) = log(LogType.Debug, tag, message)

    @JvmStatic
    @JvmOverloads
    fun i(tag: String? = null, message: String) = log(LogType.Info, tag, message)

    @JvmStatic
    @JvmOverloads
    fun w(tag: String? = null, message: String) = log(LogType.Warning, tag, message)

    @JvmStatic
    @JvmOverloads
    fun e(tag: String? = null, message: String) = log(LogType.Error, tag, message)

    @JvmStatic
    @JvmOverloads
    fun apiCalledLog(tag: String? = null, message: String) = LoggerImpl.logBase(
        "Trace", tag, message, LoggerImpl.HiveLogOutputTargetType.Both, false
    )

    /**
     * Level defaults to Verbose, which v() relies on by leaving it out.
     */
    private fun log(
        level: LogType = LogType.Verbose,
        tag: String? = null,
        message: String
    ) = LoggerImpl.logBase(
        level,
        tag,
        message,
        LoggerImpl.HiveLogOutputTargetType.Both,
        false
    )

    enum class LogType { Verbose, Debug, Info, Warning, Error, None }

    class LogFilter {
        var coreLog = LogType.Verbose
        var serviceLog = LogType.Verbose

        internal fun toCoreLogFilter(): com.galvivo.core.Logger.LogFilter =
            com.galvivo.core.Logger.LogFilter().apply {
                // valueOf by name throws IllegalArgumentException if the other enum has no
                // constant of the same name, so both LogType enums must keep matching names.
                coreLog = com.galvivo.core.Logger.LogType.valueOf(this@LogFilter.coreLog.name)
                serviceLog = com.galvivo.core.Logger.LogType.valueOf(this@LogFilter.serviceLog.name)
            }

        companion object {
            internal fun fromCoreLogFilter(coreLogFilter: com.galvivo.core.Logger.LogFilter): LogFilter {
                return LogFilter().apply {
                    coreLog = LogType.valueOf(coreLogFilter.coreLog.name)
                    serviceLog = LogType.valueOf(coreLogFilter.serviceLog.name)
                }
            }
        }
    }

    @JvmStatic
    var logFilter: LogFilter
        get() = LoggerImpl.logFilter
        set(value) {
            LoggerImpl.logFilter = value
        }

    @JvmStatic
    fun isActivateLogging(): Boolean = com.galvivo.core.Logger.logEnable
}
