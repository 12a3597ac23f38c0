/*
 * Checks the Logger bridge reached through HivePlugin.callNative. Each level call must land both
 * in Robolectric's logcat and in the registered Logger listeners. A filter set as JSON must read
 * back the same and hold back lower levels. A listener collects every event into a list, and
 * tearDown removes it and puts back a default LogFilter, so state kept on Logger does not carry
 * into the next test.
 */
package com.galvivo.plugin

import com.galvivo.core.Logger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerBridgeTest {
    /**
     * Each event the listener receives, as type, tag and message, in arrival order; the tests read
     * either the last one or the whole list.
     */
    private val events = mutableListOf<Triple<Logger.LogType, String, String>>()
    private val listener = object : Logger.OnLoggerListener {
        override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
            events.add(Triple(type, tag, message))
        }
    }

    @After
    fun tearDown() {
        Logger.removeListener(listener)
        Logger.logFilter = Logger.LogFilter()
    }

    /**
     * Builds the same JSON envelope the engine sends, with class fixed to Logger; extra must begin
     * with a comma because it is spliced in right after the target field.
     */
    private fun call(method: String, extra: String = "") =
        HivePlugin.callNative("{\"class\":\"Logger\",\"method\":\"$method\",\"target\":\"Receiver\"$extra}")

    @Test
    fun eachLevelReachesLogcatAndTheListeners() {
        Logger.addListener(listener)
        for ((method, type) in listOf("log" to Logger.LogType.Verbose, "d" to Logger.LogType.Debug,
                "i" to Logger.LogType.Info, "w" to Logger.LogType.Warning, "e" to Logger.LogType.Error)) {
            call(method, ",\"tag\":\"Game\",\"msg\":\"msg-$method\"")
            val event = events.last()
            assertEquals(type, event.first)
            assertEquals("Game", event.second)
            // The listener's message is only checked for its prefix, while the logcat entry must
            // match the text exactly.
            assertTrue(event.third, event.third.startsWith("msg-$method"))
            assertTrue(ShadowLog.getLogsForTag("Game").any { it.msg == "msg-$method" })
        }
    }

    @Test
    fun theLogFilterSetThroughTheBridgeHoldsBackLowerLevels() {
        Logger.addListener(listener)
        call("setLogFilter", ",\"logFilter\":{\"coreLog\":\"Error\",\"serviceLog\":\"Warning\"}")
        // The handler value passed in is echoed back in the answer, next to the filter as it now
        // stands.
        val answer = JSONObject(call("getLogFilter", ",\"handler\":7"))
        assertEquals("Warning", answer.getJSONObject("logFilter").getString("serviceLog"))
        assertEquals("Error", answer.getJSONObject("logFilter").getString("coreLog"))
        assertEquals(7, answer.getInt("handler"))

        call("i", ",\"tag\":\"Game\",\"msg\":\"held back\"")
        call("w", ",\"tag\":\"Game\",\"msg\":\"passes\"")
        // Only the Warning event is recorded, so the Info call was held back by the filter set
        // above.
        assertEquals(listOf(Logger.LogType.Warning), events.map { it.first })

        // A name that is no LogType leaves the filter as it was.
        call("setLogFilter", ",\"logFilter\":{\"coreLog\":\"Loud\",\"serviceLog\":\"Verbose\"}")
        assertEquals(Logger.LogType.Warning, Logger.logFilter.serviceLog)
    }
}
