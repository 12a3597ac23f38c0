package com.galvivo.analytics

import android.os.Handler
import android.os.Looper
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.analytics.SendLog
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's analytics logs: each log waits in a queue (at most analyticsQueueLimit), and every
 * analyticsSendCycleSeconds up to analyticsSendLimit of them go to the server in one request.
 */
object AnalyticsImpl {
    private const val TAG = "Analytics"

    var analyticsSendLimit = 5
    var analyticsQueueLimit = 50
    var analyticsSendCycleSeconds = 1f

    /** The steps of a player's way into the game that the funnel log counts. */
    enum class FunnelsTrack(val value: String) {
        NEW_INSTALL("100"),
        NOTICE_POPUP("200"),
        AGREEMENT_POPUP("300"),
        SERVER_MAINTENANCE_POPUP("400"),
        SELECT_SERVER("500")
    }

    private val queue = ConcurrentLinkedQueue<JSONObject>()
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private var sending = false

    fun sendUserEntryFunnelsLogs(funnelsTrack: FunnelsTrack) = sendUserEntryFunnelsLogs(funnelsTrack.value, null)

    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String?) {
        enqueue("funnels", JSONObject().put("funnel_track", funnelTrack).put("option_tag", optionTag ?: JSONObject.NULL))
    }

    /** Which emulator the game runs on, and what gave it away. */
    fun sendClientEmulatorBaseDataLog(emulatorName: String, cause: String) {
        enqueue("emulator", JSONObject().put("emulator_name", emulatorName).put("cause", cause))
    }

    /** The server the signed-in player chose. */
    fun sendLoginServerSelectLog() {
        enqueue("server_select", JSONObject().put(HiveKeys.KEY_server_id.value, Configuration.serverId))
    }

    /** The player's answer to the review prompt. */
    fun sendReviewClick(userSelected: String) {
        enqueue("review_click", JSONObject().put("selected", userSelected))
    }

    private fun enqueue(category: String, log: JSONObject): Boolean {
        if (queue.size >= analyticsQueueLimit) {
            LoggerImpl.w(TAG, "[AnalyticsImpl] queue is full, $category log dropped")
            return false
        }
        log.put("category", category)
            .put(HiveKeys.KEY_vid.value, HiveLifecycle.account.vid ?: JSONObject.NULL)
            .put(HiveKeys.KEY_timestamp.value, System.currentTimeMillis() / 1000)
        queue.add(log)
        scheduleSend()
        return true
    }

    @Synchronized
    private fun scheduleSend() {
        if (sending) return
        sending = true
        handler.postDelayed(::send, (analyticsSendCycleSeconds * 1000).toLong())
    }

    private fun send() {
        val logs = JSONArray()
        repeat(analyticsSendLimit) { queue.poll()?.let { logs.put(it) } }
        if (logs.length() == 0) {
            synchronized(this) { sending = false }
            return
        }
        Protocol { SendLog() }.setParam(HiveKeys.KEY_data, logs).request { request ->
            if (!request.response.isSuccess) LoggerImpl.w(TAG, "[AnalyticsImpl] send failed: ${request.response.result}")
            synchronized(this) { sending = false }
            if (queue.isNotEmpty()) scheduleSend()
        }
    }
}
