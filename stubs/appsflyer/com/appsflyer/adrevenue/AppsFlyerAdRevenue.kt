// Stand-in for AppsFlyer's ad revenue connector (com.appsflyer:adrevenue), which no registry serves:
// the members the analytics provider calls. Once initialized, each ad revenue is logged to AppsFlyer
// as an "af_ad_revenue" event through the real AppsFlyer SDK.
package com.appsflyer.adrevenue

import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork
import java.util.Currency

class AppsFlyerAdRevenue private constructor(private val application: Application) {
    class Builder(private val application: Application) {
        fun build() = AppsFlyerAdRevenue(application)
    }

    companion object {
        private var instance: AppsFlyerAdRevenue? = null

        @JvmStatic
        fun initialize(adRevenue: AppsFlyerAdRevenue?) {
            instance = adRevenue
        }

        @JvmStatic
        fun logAdRevenue(monetizationNetwork: String?, mediationNetwork: MediationNetwork, currency: Currency, revenue: Double?, params: Map<String?, String?>?) {
            val app = instance?.application ?: return
            val values = HashMap<String, Any>()
            params?.forEach { (key, value) -> if (key != null && value != null) values[key] = value }
            values["af_revenue"] = revenue ?: 0.0
            values["af_currency"] = currency.currencyCode
            values["monetization_network"] = monetizationNetwork ?: ""
            values["mediation_network"] = mediationNetwork.value
            AppsFlyerLib.getInstance().logEvent(app, "af_ad_revenue", values)
        }
    }
}
