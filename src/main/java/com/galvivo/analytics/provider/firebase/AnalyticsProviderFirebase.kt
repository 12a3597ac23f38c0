/*
 * Maps SDK event names to Firebase event names and forwards events, revenue, ad revenue, the user
 * id and consent to FirebaseAnalytics. The name table is read lazily from the inherited
 * providerJsonObject and copied into the inherited providerEvent map by init. init must therefore
 * run before sendEvent or sendRevenueEvent can log anything, since both drop names that have no
 * mapping. Every send path is gated on the inherited isEnable flag, while setCustomUserId and
 * setConsent are not. trackUnder13 turns collection off, and init turns it on.
 */
package com.galvivo.analytics.provider.firebase

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.galvivo.Analytics
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl

import org.json.JSONArray

object AnalyticsProviderFirebase
    : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE) {

    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    object EventKeys {
        const val price = "price"
        const val currency = "currency"
        const val orderId = "order_id"
        const val pid = "pid"
        const val title = "title"
        const val serverId = "server_id"
        const val quantity = "quantity"
        const val revenue = "revenue"
    }

    // Accepts "events.event" either as an array or as a single object, which is wrapped into a
    // one-element array. A missing "events" object, or an "event" of any other type, yields an
    // empty array. For example, {"event":{"@name":"a","@value":"b"}} becomes
    // [{"@name":"a","@value":"b"}].
    private val events by lazy {
        providerJsonObject.optJSONObject(KEY_events)?.let { eventsObject ->
            eventsObject.optJSONArray(KEY_event) ?: JSONArray().also { array ->
                // a single event may be given as an object instead of an array
                eventsObject.optJSONObject(KEY_event)?.let {
                    array.put(it)
                }
            }
        } ?: JSONArray()
    }

    // Resolved when the object is first accessed, which FirebaseInitializer.create does;
    // androidx.startup runs that only after HiveCoreInitializer, whose initContext is read here.
    private val firebaseAnalytics: FirebaseAnalytics =
        FirebaseAnalytics.getInstance(HiveCoreInitializer.initContext)

    // The event mapping is loaded before Firebase is touched, so the mappings exist even if
    // enabling collection throws. The result is true only when no exception occurred.
    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        setProviderEventData()

        return runCatching {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)

            LoggerImpl.d("[Analytics Firebase] AnalyticsProviderFirebase init success.")
        }.onFailure {
            LoggerImpl.w("[Analytics Firebase] init failed: ${it}")
        }.isSuccess
    }


    override fun sendEvent(eventName: String) {
        if (isEnable && providerEvent.isNotEmpty()) {
            // Names without a mapping are dropped. The mapped value is trimmed, so a mapping
            // "level_up" -> " lvl_up " logs "lvl_up" with no parameters.
            providerEvent[eventName]?.let { providerEventName ->
                firebaseAnalytics.logEvent(providerEventName.trim(), null)
            }
        }
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if (!isEnable) {
            return
        }

        // The lambda's eventName shadows the parameter and holds the mapped Firebase name, not the
        // caller's name.
        providerEvent[eventName]?.let { eventName ->
            val params = Bundle().apply {
                // All values, including numbers, are sent as strings, and null text fields become
                // empty strings instead of being left out.
                putString(EventKeys.price, analyticsRevenue.priceDouble.toString())
                putString(EventKeys.currency, analyticsRevenue.currency ?: "")
                putString(EventKeys.orderId, analyticsRevenue.refId ?: "")
                putString(EventKeys.pid, analyticsRevenue.pid ?: "")
                putString(EventKeys.title, analyticsRevenue.title ?: "")
                putString(EventKeys.serverId, Configuration.serverId)
                putString(EventKeys.quantity, analyticsRevenue.itemCount.toString())
                putString(EventKeys.revenue, analyticsRevenue.revenue.toString())
            }

            firebaseAnalytics.logEvent(eventName.trim(), params)
        }
    }

    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (isEnable) {
            val adRevenue = analyticsAdRevenue.revenue
            val adRevenueParams = Bundle().apply {
                putString("ad_platform", analyticsAdRevenue.adPlatform)
                putString("ad_unit_name", analyticsAdRevenue.adUnitId)
                putString("ad_format", analyticsAdRevenue.adType)
                putDouble("value", adRevenue)
                putString("currency", analyticsAdRevenue.currency)
            }

            // Ad revenue bypasses the event mapping and is always logged under the fixed name
            // "ad_impression", with the value kept as a double.
            firebaseAnalytics.logEvent("ad_impression", adRevenueParams)
        }
    }

    override fun trackUnder13() {
        super.trackUnder13()
        // Runs after the base handling; a later init call sets collection back on.
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
    }

    // Not gated on isEnable, so the id is set even when the provider is disabled.
    override fun setCustomUserId(userId: String?) {
        firebaseAnalytics.setUserId(userId)
    }

    override fun setConsent(settings: Map<String, String>) {
        val firebaseConsent = mutableMapOf<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>()
        
        // Only the exact strings "granted" and "denied" are mapped. A missing key or any other
        // value leaves that consent type out of the map, so Firebase receives nothing for it. For
        // example, {"ad_storage":"granted","analytics_storage":"yes"} sends only
        // AD_STORAGE=GRANTED.
        settings["ad_storage"].let { value ->
            if (value == "granted") {
                firebaseConsent[FirebaseAnalytics.ConsentType.AD_STORAGE] = FirebaseAnalytics.ConsentStatus.GRANTED
            } else if (value == "denied") {
                firebaseConsent[FirebaseAnalytics.ConsentType.AD_STORAGE] = FirebaseAnalytics.ConsentStatus.DENIED
            }
        }
        settings["ad_user_data"].let { value ->
            if (value == "granted") {
                firebaseConsent[FirebaseAnalytics.ConsentType.AD_USER_DATA] = FirebaseAnalytics.ConsentStatus.GRANTED
            } else if (value == "denied") {
                firebaseConsent[FirebaseAnalytics.ConsentType.AD_USER_DATA] = FirebaseAnalytics.ConsentStatus.DENIED
            }
        }
        settings["ad_personalization"].let { value ->
            if (value == "granted") {
                firebaseConsent[FirebaseAnalytics.ConsentType.AD_PERSONALIZATION] = FirebaseAnalytics.ConsentStatus.GRANTED
            } else if (value == "denied") {
                firebaseConsent[FirebaseAnalytics.ConsentType.AD_PERSONALIZATION] = FirebaseAnalytics.ConsentStatus.DENIED
            }
        }
        settings["analytics_storage"].let { value ->
            if (value == "granted") {
                firebaseConsent[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE] = FirebaseAnalytics.ConsentStatus.GRANTED
            } else if (value == "denied") {
                firebaseConsent[FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE] = FirebaseAnalytics.ConsentStatus.DENIED
            }
        }

        LoggerImpl.d("[AnalyticsProviderFirebase] setConsent : $firebaseConsent")
        firebaseAnalytics.setConsent(firebaseConsent)
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {

    }


    private fun setProviderEventData() {
        events.apply {
            for (i in 0 until length()) {
                // Array entries that are not JSON objects are skipped by optJSONObject.
                this.optJSONObject(i)?.let { jsonObject ->
                    try {
                        // getString throws when a key is missing, and the catch below turns that
                        // into skipping the entry. Blank names or values are also skipped, and a
                        // repeated name overwrites the earlier value.
                        val name = jsonObject.getString(KEY_name)
                        val value = jsonObject.getString(KEY_value)
                        if (name.isNotBlank() && value.isNotBlank()) {
                            providerEvent[name] = value
                        }
                    } catch (e: Exception) {
                        // entries without a name or value are skipped
                    }

                }
            }
        }
    }
}
