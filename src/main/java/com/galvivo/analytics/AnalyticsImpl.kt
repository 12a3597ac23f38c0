package com.galvivo.analytics

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.text.util.Linkify
import android.widget.TextView
import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Property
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
    private const val MSG_SEND = 1
    private val handler by lazy { Handler(Looper.getMainLooper()) { send(); true } }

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

    /** The game events the SDK names for the game. */
    enum class AnalyticsDefineEvent(val value: String) {
        TUTORIAL_COMPLETE("tutorial_complete")
    }

    /** The game's own logs still waiting to be sent. */
    fun remainAnalyticsLogCount(): Int = queue.size

    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean = sendAnalyticsLog(JSONObject(logData))

    /** False when the queue is full and the log is dropped. */
    fun sendAnalyticsLog(logData: JSONObject): Boolean = enqueue("game", logData)

    fun setEnableProvider(providerName: String, isEnable: Boolean) = AnalyticsProviderAdapter.setEnableProvider(providerName, isEnable)

    fun sendEvent(event: String) = AnalyticsProviderAdapter.sendEvents(event)

    fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) = AnalyticsProviderAdapter.sendAdRevenueEvents(analyticsAdRevenue)

    /** A purchase the server took: its revenue goes to each provider. */
    fun sendRevenueEvent(analyticsRevenue: Analytics.AnalyticsRevenue) = AnalyticsProviderAdapter.sendRevenueEvents("purchase", analyticsRevenue)

    private fun consentKey(providerName: String) = "analytics.consent.${providerName.lowercase()}"

    private fun statusKey(providerName: String) = "analytics.consent_status.${providerName.lowercase()}"

    /** The consent settings the game gives a provider: kept on the device and handed to the provider. */
    fun setConsent(providerName: String, settings: Map<String, String>) {
        Property.INSTANCE.setValue(consentKey(providerName), JSONObject(settings).toString())
        Property.INSTANCE.writeProperties()
        AnalyticsProviderAdapter.setConsent(providerName, settings)
    }

    fun getConsent(providerName: String): Map<String, String> {
        val json = Property.INSTANCE.getValue(consentKey(providerName))?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.optString(it) }
    }

    private fun keptStatus(providerName: String): Analytics.ConsentMode.ConsentStatus? =
        Property.INSTANCE.getValue(statusKey(providerName))?.let { runCatching { Analytics.ConsentMode.ConsentStatus.fromJson(JSONObject(it)) }.getOrNull() }

    /**
     * With checkCmp, the player's kept answers stand while every form has one that has not
     * expired; the game gets them without the screen. Otherwise the consent screen is shown.
     */
    fun showConsentModeIfRequire(checkCmp: Boolean, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        val kept = consentMode?.formList?.map { keptStatus(it.providerName) }
        if (checkCmp && !kept.isNullOrEmpty() && kept.all { it != null && it.consentDate > 0 && !it.isExpired() }) {
            listener.onConsentModeDismissed(ResultAPI(), kept.filterNotNull())
            return
        }
        showConsentMode(consentMode, listener)
    }

    /**
     * The consent screen: each form's data-usage and personalization choices. Confirming keeps
     * the answers (for the form's retention period) and hands them to the providers; leaving
     * denies everything.
     */
    fun showConsentMode(consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        if (consentMode == null || consentMode.formList.isEmpty() || !HiveActivity.isActivityInitialized()) {
            listener.onConsentModeDismissed(ResultAPI(-1, ResultAPI.Code.CommonUnknown, "no consent form to show"), emptyList())
            return
        }
        val forms = consentMode.formList
        val items = forms.flatMap { listOf(it.dataUsageTitle to it.dataUsageDescription, it.personalizationTitle to it.personalizationDescription) }
            .map { (title, description) -> listOf(title, description).filter { it.isNotBlank() }.joinToString("\n") }
        val checked = BooleanArray(items.size)
        val answer = { granted: BooleanArray ->
            val statuses = forms.mapIndexed { index, form ->
                form.consentStatus.apply {
                    if (granted[index * 2]) grantDataUsage() else denyDataUsage()
                    if (granted[index * 2 + 1]) grantPersonalization() else denyPersonalization()
                    consent(form.retentionPeriod)
                }.also { status ->
                    Property.INSTANCE.setValue(statusKey(form.providerName), status.toJson().toString())
                    if (!form.isMainForm) {
                        val dataUsage = if (status.isGrantedDataUsage) Analytics.CONSENT_GRANTED else Analytics.CONSENT_DENIED
                        val personalization = if (status.isGrantedPersonalization) Analytics.CONSENT_GRANTED else Analytics.CONSENT_DENIED
                        AnalyticsProviderAdapter.setConsent(form.providerName, mapOf(
                            Analytics.CONSENT_TYPE_ANALYTICS_STORAGE to dataUsage, Analytics.CONSENT_TYPE_AD_STORAGE to dataUsage,
                            Analytics.CONSENT_TYPE_AD_PERSONALIZATION to personalization, Analytics.CONSENT_TYPE_AD_USER_DATA to personalization))
                    }
                }
            }
            Property.INSTANCE.writeProperties()
            listener.onConsentModeDismissed(ResultAPI(), statuses)
        }
        AlertDialog.Builder(HiveActivity.recentActivity)
            .setTitle(consentMode.title.ifBlank { consentMode.companyName })
            .setView(TextView(HiveActivity.recentActivity).apply {
                // The game's company and its privacy policy address, shown as a link.
                text = listOf(consentMode.companyName, consentMode.privacyPolicy).filter { it.isNotBlank() }.joinToString("\n")
                Linkify.addLinks(this, Linkify.WEB_URLS)
                // Indented as far as the choice rows below it (24dp).
                val padding = (24 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding / 2, padding, 0)
            })
            .setMultiChoiceItems(items.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ -> answer(checked) }
            .setOnCancelListener { answer(BooleanArray(items.size)) }
            .show()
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

    /** One send per cycle: a cycle already waiting takes the new logs too. */
    private fun scheduleSend() {
        if (!handler.hasMessages(MSG_SEND)) handler.sendEmptyMessageDelayed(MSG_SEND, (analyticsSendCycleSeconds * 1000).toLong())
    }

    private fun send() {
        val logs = JSONArray()
        repeat(analyticsSendLimit) { queue.poll()?.let { logs.put(it) } }
        if (logs.length() == 0) return
        Protocol { SendLog() }.setParam(HiveKeys.KEY_data, logs).request { request ->
            if (!request.response.isSuccess) LoggerImpl.w(TAG, "[AnalyticsImpl] send failed: ${request.response.result}")
        }
        if (queue.isNotEmpty()) scheduleSend()
    }
}
