package com.galvivo.userengagement

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.userengagement.ConsumeCoupon
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * Engagement links that bring the player back: interwork://hive/coupon?couponid=... uses a coupon
 * (ConsumeCoupon, code 100 is success); interwork://iap/iapupdated, interwork://iap/iappromote
 * (marketpid: a purchase promoted in the store, for IAPV4.checkPromotePurchase) and
 * interwork://hive/appupdate/downloaded tell the game that a purchase or an update is waiting.
 * Until the game says it is ready (setEngagementReady), links wait in order; the game hears each
 * as START and END of its event type.
 */
object UserEngagementImpl : HiveUserEngagement {
    private var listener: Promotion.EngagementListener? = null
    private var isReady = false
    private val pendingUris = ArrayList<String>()

    /** The link being handled; pages opened meanwhile carry its parameters. */
    private var currentEvent: JSONObject? = null

    init {
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onProcessUri(uri: String) {
                processUri(uri)
            }
        })
    }

    override fun setEngagementListener(listener: HiveUserEngagement.UserEngagementListener?) {
        this.listener = listener as? Promotion.EngagementListener
    }

    override fun appendEventQueryParameters(json: JSONObject) {
        currentEvent?.let { event -> event.keys().forEach { json.put(it, event.opt(it)) } }
    }

    fun setEngagementReady(isReady: Boolean): ResultAPI {
        this.isReady = isReady
        if (isReady) {
            val waiting = ArrayList(pendingUris)
            pendingUris.clear()
            waiting.forEach { processUri(it) }
        }
        return ResultAPI()
    }

    /** True when [uri] is an engagement link (handled now, or kept until the game is ready). */
    fun processUri(uri: String): Boolean {
        val scheme = Scheme(uri)
        val type = eventType(scheme) ?: return false
        if (!isReady || listener == null) {
            LoggerImpl.d("[UserEngagement] not ready, keeping $uri")
            pendingUris.add(uri)
            return true
        }
        val param = JSONObject(scheme.parameter as Map<*, *>)
        // The purchase promoted in the store waits for the game's checkPromotePurchase.
        if (type == Promotion.EngagementEventType.IAP_PROMOTE) IapV4Impl.promotedMarketPid = scheme.parameter["marketpid"]
        listener?.onEngagement(ResultAPI(), type, Promotion.EngagementEventState.START, param)
        if (type != Promotion.EngagementEventType.COUPON) {
            listener?.onEngagement(ResultAPI(), type, Promotion.EngagementEventState.END, param)
            return true
        }
        currentEvent = param
        Protocol<ConsumeCoupon>().apply {
            setParam("couponid", scheme.parameter["couponid"])
            setParam("vid", HiveLifecycle.account.vid)
            request { answered ->
                currentEvent = null
                val response = answered.response
                val result = if (response.isSuccess) ResultAPI() else ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, "${response.code} ${response.msg}")
                listener?.onEngagement(result, type, Promotion.EngagementEventState.END, JSONObject().put("code", response.code).put("msg", response.msg))
            }
        }
        return true
    }

    private fun eventType(scheme: Scheme): Promotion.EngagementEventType? = when {
        scheme.scheme != "interwork" -> null
        scheme.host == "hive" && scheme.path == "/coupon" -> Promotion.EngagementEventType.COUPON
        scheme.host == "iap" && scheme.path == "/iapupdated" -> Promotion.EngagementEventType.IAP_UPDATED
        scheme.host == "iap" && scheme.path == "/iappromote" -> Promotion.EngagementEventType.IAP_PROMOTE
        scheme.host == "hive" && scheme.path == "/appupdate/downloaded" -> Promotion.EngagementEventType.APPUPDATE_DOWNLOADED
        else -> null
    }

    override fun getVersionInfo(): Map<String, String> = emptyMap()
}
