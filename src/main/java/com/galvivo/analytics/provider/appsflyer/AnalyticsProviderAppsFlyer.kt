/*
 * Implements the AppsFlyer provider as a singleton, which registers itself with the base registry
 * when it is first used. init reads the event-name map and the app key from the provider config,
 * then sets up the AppsFlyer SDK, uninstall tracking and ad-revenue tracking. It returns false
 * when no key is found, and the base class then leaves the provider disabled. After that, SDK
 * events are translated through providerEvent, and purchase and ad-revenue data are mapped to
 * AppsFlyer parameters.
 */
package com.galvivo.analytics.provider.appsflyer

import android.content.Context
import android.content.Intent
import android.util.Log
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.adrevenue.AppsFlyerAdRevenue
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork
import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.Logger
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import java.util.Currency
import java.util.HashMap
import java.util.Locale

object AnalyticsProviderAppsFlyer : AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.APPSFLYER) {
    private const val KEY_event = "event"
    private const val KEY_events = "events"
    private const val KEY_key = "@key"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"
    private val KEY: String by lazy {
        Configuration.appsflyerKey.ifBlank { null } ?: providerJsonObject.optString(KEY_key, "")
    }

    private val events: JSONArray by lazy {

        var jsonArray: JSONArray? =
            providerJsonObject.optJSONObject(KEY_events)?.optJSONArray(KEY_event)

        if (jsonArray == null) {
            val jsonObject =
                providerJsonObject.optJSONObject(KEY_events)?.optJSONObject(KEY_event)
            jsonArray = JSONArray()
            jsonObject?.let {
                jsonArray.put(it)
            }
        }

        jsonArray
    }

    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        // Runs before the key check, so the event map is filled even when init then returns false.
        setProviderEventData()
        if (KEY.isBlank()) {
            Log.i("HIVE", "AppsFlyer key empty ")
            return false
        }

        val context = HiveCoreInitializer.initContext

        val conversionListener: AppsFlyerConversionListener =
            object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(conversionData: Map<String, Any>) {

                    for (attr in conversionData.keys) {
                        Log.d("HIVE", "attribute: $attr = " + conversionData[attr])
                    }
                }

                override fun onConversionDataFail(errorMessage: String) {
                }

                override fun onAppOpenAttribution(conversionData: Map<String, String>) {
                }

                override fun onAttributionFailure(errorMessage: String) {
                }
            }

        AppsFlyerLib.getInstance().init(KEY, conversionListener, context.applicationContext)
        // start needs an Application from the current activity, so it is skipped when no activity
        // has been initialized.
        if (HiveActivity.isActivityInitialized()) {
            AppsFlyerLib.getInstance().start(HiveActivity.recentActivity.application)
        }

        AppsFlyerLib.getInstance().logEvent(context, null, null)
        runCatching {
            Log.d("HIVE", "[AnalyticsProviderAppsFlyer] init version: ${AppsFlyerLib.getInstance().sdkVersion}")
        }

        // Registers the stored FCM registration id for uninstall tracking; an empty string is
        // passed when none is stored.
        AppsFlyerLib.getInstance().updateServerUninstallToken(context.applicationContext, Property.INSTANCE.getValue("push.regid_fcm", ""));

        // Any failure while building or initializing ad-revenue tracking is only logged and does
        // not stop init from returning true.
        runCatching {
            val afRd: AppsFlyerAdRevenue? = AppsFlyerAdRevenue.Builder(HiveActivity.recentActivity.application)
                .build()

            AppsFlyerAdRevenue.initialize(afRd)
        }.onFailure {
            Log.d("HIVE", "[AnalyticsProviderAppsFlyer] exception (AppsFlyerAdRevenue.initialize) :  " + it.message)
        }


        return true
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {

    }

    override fun sendEvent(eventName: String) {
        if (!isEnable) {
            return
        }

        // An empty map means no event names were configured, so nothing can be translated.
        if (providerEvent.isNotEmpty().not()) {
            return
        }

        // Only mapped names are sent, with no parameters; with providerEvent["login"] =
        // "af_login", sendEvent("login") logs "af_login", and unmapped names are dropped.
        providerEvent[eventName]?.let {
            val eventValues = hashMapOf<String, Any>()

            AppsFlyerLib.getInstance()
                .logEvent(HiveCoreInitializer.initContext, it, eventValues)
        }
    }

    /**
     * Always logs the event as "af_purchase". Optional fields that are null are left out of the
     * parameter map, while price, quantity and revenue are always included.
     */
    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if (isEnable.not()) {
            return
        }

        val value = HashMap<String, Any?>()

        val price = analyticsRevenue.priceDouble
        value["af_price"] = price

        analyticsRevenue.currency?.let {
            value["af_currency"] = it
        }
        value["af_quantity"] = analyticsRevenue.itemCount

        analyticsRevenue.description?.let {
            value["af_content"] = it
        }

        analyticsRevenue.refId?.let {
            value["af_receipt_id"] = it
        }

        analyticsRevenue.pid?.let {
            value["custsom_product_id"] = it
            value["custom_product_id"] = it
        }

        analyticsRevenue.title?.let {
            value["af_content_type"] = it
        }

        value["af_revenue"] = analyticsRevenue.revenue

        AppsFlyerLib.getInstance().logEvent(HiveCoreInitializer.initContext, "af_purchase", value)
    }

    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (isEnable.not()) {
            return
        }

        val price = analyticsAdRevenue.revenue

        val adRevenueParams: MutableMap<String?, String?> = HashMap()
        adRevenueParams["ad_unit"] = analyticsAdRevenue.adUnitId
        adRevenueParams["ad_type"] = analyticsAdRevenue.adType
        adRevenueParams["placement"] = analyticsAdRevenue.adPlacement

        val currency = analyticsAdRevenue.currency
        // Falls back to USD when the reported currency code is not valid
        var appsFlyerAmount = Currency.getInstance(Locale.US);
        runCatching {
            appsFlyerAmount = Currency.getInstance(currency)
        }.onFailure {
            Logger.e(message = "[AnalyticsProviderAppsFlyer] sendAdRevenueEvent currency exception: $it")
        }

        AppsFlyerAdRevenue.logAdRevenue(
            analyticsAdRevenue.adPlatform,
            MediationNetwork.customMediation,
            appsFlyerAmount,
            price,
            adRevenueParams
        )
    }

    /**
     * Not gated by isEnable, so the customer id is set or cleared even when init failed; a null or
     * blank id clears it.
     */
    override fun setCustomUserId(userId: String?) {
        if (userId.isNullOrBlank()) {
            AppsFlyerLib.getInstance().setCustomerUserId(null)
        } else {
            AppsFlyerLib.getInstance().setCustomerUserId(userId)
        }
    }

    /**
     * Only the exact string "granted" counts as consent, so a missing key or any other value gives
     * false; for example, {"ad_user_data":"granted"} produces forGDPRUser(true, false).
     */
    override fun setConsent(settings: Map<String, String>) {

        val ad_user_data = (settings["ad_user_data"] == "granted")
        val ad_personalization = (settings["ad_personalization"] == "granted")
        val afConsent = AppsFlyerConsent.forGDPRUser(ad_user_data, ad_personalization)
        LoggerImpl.d("[AnalyticsProviderAppsFlyer] setConsent : $afConsent")
        AppsFlyerLib.getInstance().setConsentData(afConsent)
    }

    private fun setProviderEventData() {
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            try {
                val name = event.getString(KEY_name)
                val value = event.getString(KEY_value)

                if (name.isNotBlank() && value.isNotBlank()) {
                    providerEvent[name] = value
                }
            } catch (_: Exception) {
            }
        }
    }
}
