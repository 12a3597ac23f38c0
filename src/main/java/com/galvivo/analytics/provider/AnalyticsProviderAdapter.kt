/*
 * Defines the shared base for analytics providers and a companion-object registry that relays SDK
 * calls to them. Constructing any subclass instance adds it to providerMap under its providerType,
 * and most broadcast methods reach only providers registered that way. initializeProviders,
 * referrer delivery and setConsent instead look each type up through AnalyticsModule.getInstance,
 * so they reach whatever module the registry returns. onCreate has to run before
 * initializeProviders for the launch intent to be passed on. Each provider reads its own section
 * of the Hive config through providerJsonObject.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.Analytics
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.HashMap
import java.util.LinkedHashMap

abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {
    companion object {
        /**
         * Launch intent kept by onCreate and handed to every provider's init; it stays null until
         * onCreate runs.
         */
        private var createIntent: Intent? = null

        /**
         * Filled from the instance init block and keyed by type, so a second instance of the same
         * type replaces the first.
         */
        private val providerMap: HashMap<AnalyticsProviderType, AnalyticsProviderAdapter> = HashMap()

        private fun findClassForName(className: String): Boolean {
            return try {
                Class.forName(className)
                true
            } catch (_: Exception) {
                false
            }
        }

        fun getInstance(providerType: AnalyticsProviderType): AnalyticsProviderAdapter? {

            val module = AnalyticsModule.getProvider(providerType)
            return module?.getProviderModuleInstance()
        }

        /**
         * Walks every enum type, so a type with no module is skipped, and a provider's isEnable
         * becomes whatever its init returns.
         */
        fun initializeProviders(did: String?, analyticsId: String?) {

            enumValues<AnalyticsProviderType>().forEach {
                getInstance(it)?.apply {
                    isEnable = init(did, analyticsId, createIntent)
                }
            }
        }

        /**
         * Matches on the display value without regard to case, so both "appsflyer" and "AppsFlyer"
         * select APPSFLYER; names that match no type change nothing.
         */
        fun setEnableProvider(providerName: String, isEnable: Boolean) {
            enumValues<AnalyticsProviderType>().forEach { type ->
                if (type.value.equals(other = providerName, ignoreCase = true)) {
                    providerMap[type]?.apply {
                        this.isEnable = isEnable
                    }
                }
            }
        }

        /**
         * Only registered providers receive the event; each provider does its own isEnable check
         * and event-name mapping.
         */
        fun sendEvents(eventName: String) {
            providerMap.values.forEach { provider ->
                provider.sendEvent(eventName)
            }
        }

        fun onReferrerReceives(context: Context, intent: Intent) {
            enumValues<AnalyticsProviderType>().forEach { type ->
                getInstance(type)?.onReferrerReceive(context, intent)
            }
        }

        fun sendRevenueEvents(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
            providerMap.values.forEach { provider ->
                provider.sendRevenueEvent(eventName, analyticsRevenue)
            }
        }

        fun sendAdRevenueEvents(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
            providerMap.values.forEach { provider ->
                provider.sendAdRevenueEvent(analyticsAdRevenue)
            }
        }

        fun setAgeGateUnder13() {
            providerMap.values.forEach { provider ->
                provider.trackUnder13()
            }
        }

        fun setCustomUserId(userId: String?) {
            providerMap.values.forEach { provider ->
                provider.setCustomUserId(userId)
            }
        }

        /**
         * Uses the same case-insensitive name match as setEnableProvider, but resolves the
         * provider through getInstance instead of providerMap; an unknown name returns without
         * doing anything.
         */
        fun setConsent(providerName: String, settings: Map<String, String>) {
            val type = enumValues<AnalyticsProviderType>().find { it.value.lowercase() == providerName.lowercase() }

            if (type == null) {
                return
            }
            val provider = getInstance(type) ?: return
            provider.setConsent(settings)
        }

        /**
         * Only stores the intent; nothing is forwarded to providers until initializeProviders
         * reads it.
         */
        fun onCreate(intent: Intent?) {
            createIntent = intent
        }

        fun onResumed() {
            providerMap.values.forEach { provider ->
                provider.onResume()
            }
        }

        fun onPaused() {
            providerMap.values.forEach { provider ->
                provider.onPause()
            }
        }

        fun onNewIntent(intent: Intent?) {
            providerMap.values.forEach { provider ->
                provider.onNewIntent(intent)
            }
        }
    }

    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer"),
        SINGULAR("Singular"),
        FIREBASE("Firebase"),
    }

    /**
     * Maps SDK event names to provider event names in insertion order; subclasses fill it and look
     * names up in it.
     */
    protected val providerEvent: MutableMap<String, String> = LinkedHashMap()
    /**
     * Computed on first access and then cached, so a provider section loaded into the config later
     * is never seen.
     */
    val providerJsonObject: JSONObject by lazy {
        getProviderFromHiveConfig()
    }
    protected var isEnable = false

    init {
        // Runs during construction of the subclass, before the subclass's own initializers, and
        // registers this instance for the broadcast methods.
        providerMap[providerType] = this
    }

    /**
     * Returns the config section whose key matches the provider's display value without regard to
     * case. If the config is null, has no match or throws while being read, it returns an empty
     * object, so callers' opt lookups fall back to defaults.
     */
    protected open fun getProviderFromHiveConfig(): JSONObject {

        val providerSection = HiveLifecycle.hiveConfigProviders

        try {
            providerSection?.let {
                it.keys().forEach { k ->
                    if (k.equals(other = providerType.value, ignoreCase = true)) {
                        return it.getJSONObject(k)
                    }
                }
            }
        } catch (_: Exception) {
        }

        return JSONObject()
    }

    abstract fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean
    abstract fun onReferrerReceive(context: Context, intent: Intent)
    abstract fun sendEvent(eventName: String)
    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue)
    abstract fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue)

    open fun trackUnder13() {
    }

    open fun setCustomUserId(userId: String?) {
    }

    open fun setConsent(settings: Map<String, String>) {
    }

    protected open fun onResume() {
    }

    protected open fun onPause() {
    }

    protected open fun onNewIntent(intent: Intent?) {
    }
}
