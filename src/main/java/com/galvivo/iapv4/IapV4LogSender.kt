package com.galvivo.iapv4

import com.galvivo.Analytics
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4.Purchase
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

/**
 * Purchase logs the server did not take: kept and sent again, oldest first, each time another one
 * is offered. A log the server takes sends its revenue event.
 */
internal object IapV4LogSender {
    private class Log(val reqUrl: String, val reqBody: String, val analyticsRevenue: Analytics.AnalyticsRevenue?)

    private val queue = ConcurrentLinkedQueue<Log>()

    fun offer(reqUrl: String, reqBody: String, analyticsRevenue: Analytics.AnalyticsRevenue?) {
        queue.add(Log(reqUrl, reqBody, analyticsRevenue))
        Thread { resend() }.start()
    }

    @Synchronized
    private fun resend() {
        while (true) {
            val log = queue.peek() ?: return
            val sent = Protocol { Purchase() }.apply {
                JSONObject(log.reqBody).let { body -> body.keys().forEach { setParam(it, body.opt(it)) } }
            }.request()
            if (!sent.response.isSuccess) {
                LoggerImpl.w("[HiveIAPNetwork] purchase log kept for later: ${sent.response.iapV4ResultMsg}")
                return
            }
            queue.poll()
            log.analyticsRevenue?.let(AnalyticsImpl::sendRevenueEvent)
        }
    }
}
