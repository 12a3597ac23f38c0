/*
 * Exposes a static analytics API in which most calls write an "API called" line through LoggerImpl
 * and then hand their arguments unchanged to AnalyticsImpl, which does the work. It also defines
 * the data that moves through those calls: ad-revenue records, deprecated tracker settings,
 * purchase revenue records and the consent-mode model. A ConsentMode can only be assembled through
 * its Builder, which keeps at most one form named "main" at the front of the form list.
 * ConsentMode, ConsentForm and ConsentStatus each convert to and from org.json objects, and
 * consent choices are kept as "granted" or "denied" strings with millisecond times.
 */
package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.DataModel
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import java.io.InvalidObjectException
import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object Analytics {
    /**
     * Used as the log tag for every apiCalledLog and apiReturnLog call in this object.
     */
    @JvmStatic
    val TAG: String = "Analytics"

    /**
     * The string fields start empty, revenue starts at 0.0 and currency defaults to "USD".
     */
    data class AnalyticsAdRevenue(
        var revenue: Double = 0.0,
        var adPlatform: String = "",
        var adUnitId: String = "",
        var adType: String = "",
        var adPlacement: String = "",
        var currency: String = "USD"
    )

    /**
     * ConsentStatus compares its choices only against CONSENT_GRANTED, so any stored value other
     * than "granted" reads as not granted.
     */
    const val CONSENT_TYPE_AD_PERSONALIZATION = "ad_personalization"
    const val CONSENT_TYPE_AD_STORAGE = "ad_storage"
    const val CONSENT_TYPE_AD_USER_DATA = "ad_user_data"
    const val CONSENT_TYPE_ANALYTICS_STORAGE = "analytics_storage"
    const val CONSENT_GRANTED = "granted"
    const val CONSENT_DENIED = "denied"

    /**
     * The getter calls AnalyticsImpl on every access and caches nothing, so two reads can return
     * different counts.
     */
    @JvmStatic
    val remainAnalyticsLogCount: Int
        get() = AnalyticsImpl.remainAnalyticsLogCount()

    /**
     * Unlike most calls here, neither sendAnalyticsLog overload writes an apiCalledLog line; both
     * return AnalyticsImpl's Boolean result directly.
     */
    @JvmStatic
    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
        String.format("logData = %s", logData)
        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    @JvmStatic
    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        String.format("logData = %s", logData)
        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    /**
     * Only the enum's display value is forwarded, so ADJUST reaches setEnableProvider as "Adjust",
     * the same path setEnableTrackerWithName takes with a free-form name.
     */
    @Deprecated("Deprecated 4.14.0")
    @JvmStatic
    fun setEnableTracker(trackingType: TrackingType, isEnable: Boolean) {
        val msg = String.format("trackingType = %s, isEnable = %b", trackingType.value, isEnable)
        LoggerImpl.apiCalledLog(TAG, msg)
        AnalyticsImpl.setEnableProvider(trackingType.value, isEnable)
    }

    @JvmStatic
    fun setEnableTrackerWithName(name: String, isEnable: Boolean) {
        val msg = String.format("name = %s, isEnable = %b", name, isEnable)
        LoggerImpl.apiCalledLog(TAG, msg)
        AnalyticsImpl.setEnableProvider(name, isEnable)
    }

    @JvmStatic
    fun sendEvent(event: String) {
        val msg = String.format("event = %s", event)
        LoggerImpl.apiCalledLog(TAG, msg)
        AnalyticsImpl.sendEvent(event)
    }

    /**
     * Goes through sendEvent, so it is logged like any other event, with the event name taken from
     * AnalyticsDefineEvent.TUTORIAL_COMPLETE.
     */
    @JvmStatic
    fun sendTutorialComplete() = sendEvent(AnalyticsImpl.AnalyticsDefineEvent.TUTORIAL_COMPLETE.value)

    @JvmStatic
    fun sendAdRevenueEvent(analyticsAdRevenue: AnalyticsAdRevenue) {
        // As a data class, the record prints all six fields, ending in currency=USD for a default
        // instance.
        val msg = String.format("analyticsAdRevenue = %s", analyticsAdRevenue.toString())
        LoggerImpl.apiCalledLog(TAG, msg)
        AnalyticsImpl.sendAdRevenueEvent(analyticsAdRevenue)
    }

    @JvmStatic
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) {
        // Only funnelTrack goes into the log message; optionTag is forwarded to AnalyticsImpl
        // without being logged.
        val msg = String.format("funnelTrack = %s", funnelTrack)
        LoggerImpl.apiCalledLog(TAG, msg)
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    @JvmStatic
    fun setConsent(providerName: String, settings: Map<String, String>) {
        LoggerImpl.apiCalledLog(TAG, "[${providerName}]: $settings")
        AnalyticsImpl.setConsent(providerName, settings)
    }

    /**
     * Logs the provider name on entry and the returned map on exit, then hands the map back
     * unchanged.
     */
    @JvmStatic
    fun getConsent(providerName: String): Map<String, String> {
        LoggerImpl.apiCalledLog(TAG, "providerName: $providerName")
        val result = AnalyticsImpl.getConsent(providerName)
        LoggerImpl.apiReturnLog(TAG, result.toString())
        return result
    }

    @JvmStatic
    fun showConsentModeIfRequire(checkCmp: Boolean = true, consentMode: ConsentMode?, listener: ConsentModeListener) {
        val msg = String.format("consentMode = %s", consentMode)
        LoggerImpl.apiCalledLog(TAG, msg)
        AnalyticsImpl.showConsentModeIfRequire(checkCmp, consentMode, listener)
    }

    @JvmStatic
    fun showConsentMode(consentMode: ConsentMode?, listener: ConsentModeListener) {
        val msg = String.format("consentMode = %s", consentMode)
        LoggerImpl.apiCalledLog(TAG, msg)
        AnalyticsImpl.showConsentMode(consentMode, listener)
    }

    /**
     * Callback passed through both showConsentMode calls to AnalyticsImpl; it receives a ResultAPI
     * and a list of ConsentStatus values.
     */
    interface ConsentModeListener {
        fun onConsentModeDismissed(result: ResultAPI, statusList: List<ConsentMode.ConsentStatus>)
    }

    /**
     * Consent Mode SDK
     */
    class ConsentMode private constructor(val title: String, val companyName: String, val privacyPolicy: String, val mainForm: ConsentForm?, val formList: List<ConsentForm>) {
        /**
         * The ConsentMode constructor is private, so this Builder, used directly or through
         * fromJson, is the only way to create one. companyName starts from
         * Configuration.companyName, read when the Builder is created, while title and
         * privacyPolicy start empty.
         */
        class Builder {
            private val formList: MutableList<ConsentForm> = ArrayList()
            private var title: String = ""
            private var companyName: String = Configuration.companyName
            private var privacyPolicy: String = ""
            private var mainForm: ConsentForm? = null

            fun setTitle(title: String) {
                this.title = title
            }

            fun setCompanyName(companyName: String) {
                this.companyName = companyName
            }

            fun setPrivacyPolicy(url: String) {
                privacyPolicy = url
            }

            /**
             * Renames the given form to "main", so any form passed here becomes the main form.
             * Only the first form already marked main is removed before the new one goes to index
             * 0. For example, [main, A, B] plus a new main form gives [newMain, A, B].
             */
            fun setMainForm(mainForm: ConsentForm) {
                mainForm.providerName = "main"
                this.mainForm = mainForm
                formList.firstOrNull { it.isMainForm }?.let {
                    formList.remove(it)
                }
                formList.add(0, mainForm)
            }

            /**
             * Sending main forms through setMainForm keeps the single main form at the head of the
             * list. Any other form is appended, including duplicates.
             */
            fun addConsentForm(consentForm: ConsentForm) {
                if (consentForm.isMainForm) {
                    setMainForm(consentForm)
                } else {
                    formList.add(consentForm)
                }
            }

            /**
             * formList is passed over as the same ArrayList, so forms added to this Builder after
             * build also appear in the built ConsentMode.
             */
            fun build(): ConsentMode = ConsentMode(title, companyName, privacyPolicy, mainForm, formList)
        }

        /**
         * Only the main form's provider name is printed, and that name is "main" whenever a main
         * form is set.
         */
        override fun toString(): String {
            var formListText = ""

            formList.forEach { form ->
                formListText += "    $form\n"
            }

            return "companyName: $companyName\nprivacyPolicy: $privacyPolicy\nmainForm: ${mainForm?.providerName}\nformList:\n$formListText"
        }

        /**
         * Because setMainForm also inserts the main form into formList, the main form is written
         * twice: under "mainForm" and as the first element of "formList".
         */
        fun toJson() = JSONObject().also { json ->
            json.put("title", title)
            json.put("companyName", companyName)
            json.put("privacyPolicy", privacyPolicy)
            mainForm?.let { json.put("mainForm", it.toJson()) }
            JSONArray().also { jsonArray ->
                formList.forEach { jsonArray.put(it.toJson()) }
                json.put("formList", jsonArray)
            }
        }

        companion object {
            /**
             * A null json gives null instead of a ConsentMode. A missing string key comes back
             * from optString as an empty string, so an absent companyName replaces the
             * Configuration default with "".
             */
            fun fromJson(json: JSONObject?) = json?.let {
                val builder = Builder()
                builder.setTitle(json.optString("title"))
                builder.setCompanyName(json.optString("companyName"))
                builder.setPrivacyPolicy(json.optString("privacyPolicy"))

                // ConsentForm.fromJson never returns null, so a "mainForm" object that is present
                // always becomes the main form.
                json.optJSONObject("mainForm")?.let { jsonObject ->
                    ConsentForm.fromJson(jsonObject)?.let { consentForm ->
                        builder.setMainForm(consentForm)
                    }
                }

                // The formList written by toJson repeats the main form, and addConsentForm routes
                // it back through setMainForm, replacing the one set above. For example, mainForm
                // M1 with formList [M2, A] gives the list [M2, A] with M2 as mainForm. A
                // non-object element makes optJSONObject return null, which fails the non-null
                // parameter of ConsentForm.fromJson; runCatching absorbs that failure, skips the
                // rest of the array and keeps the forms already added.
                runCatching {
                    json.optJSONArray("formList")?.let { jsonArray ->
                        for (i in 0 until jsonArray.length()) {
                            val consentForm = ConsentForm.fromJson(jsonArray.optJSONObject(i))
                            builder.addConsentForm(consentForm)
                        }
                    }
                }

                builder.build()
            }
        }

        class ConsentForm(
            var providerName: String = ""
        ) {
            var retentionPeriod: Int = 0
            var dataUsageTitle: String = ""
            var dataUsageDescription: String = ""
            var personalizationTitle: String = ""
            var personalizationDescription: String = ""
            /**
             * Created from providerName once, at construction. Renaming the form later, as
             * setMainForm does, leaves this status with the old name, such as "" for a form made
             * with the default.
             */
            var consentStatus: ConsentStatus = ConsentStatus(providerName)

            /**
             * The name "main" is the only marker of the main form; setMainForm assigns it and
             * addConsentForm checks it.
             */
            val isMainForm: Boolean
                get() = providerName == "main"

            override fun toString(): String {
                val data = "ConsentForm[$providerName] - retentionPeriod: $retentionPeriod" +
                        "\n    dataUsageTitle: $dataUsageTitle" +
                        "\n    dataUsageDescription: $dataUsageDescription" +
                        "\n    personalizationTitle: $personalizationTitle" +
                        "\n    personalizationDescription: $personalizationDescription" +
                        "\n"
                return data
            }

            fun toJson() = JSONObject().also { json ->
                json.put("providerName", providerName)
                json.put("retentionPeriod", retentionPeriod)
                json.put("dataUsageTitle", dataUsageTitle)
                json.put("dataUsageDescription", dataUsageDescription)
                json.put("personalizationTitle", personalizationTitle)
                json.put("personalizationDescription", personalizationDescription)
                // The status is stored as a nested JSON object. fromJson reads it back through
                // optString, which turns that object into JSON text that is then parsed again.
                json.put("consentStatus", consentStatus.toJson())
            }

            companion object {
                /**
                 * The incoming json is used only to read fields, and a missing providerName
                 * becomes "". If an assignment inside runCatching throws, the fields after it keep
                 * their defaults and the partly filled form is still returned.
                 */
                fun fromJson(json: JSONObject) = json
                    .let { ConsentForm(json.optString("providerName")) }
                    .also { consentForm ->
                        runCatching {
                            consentForm.retentionPeriod = json.optInt("retentionPeriod", 0)
                            consentForm.dataUsageTitle = json.optString("dataUsageTitle")
                            consentForm.dataUsageDescription = json.optString("dataUsageDescription")
                            consentForm.personalizationTitle = json.optString("personalizationTitle")
                            consentForm.personalizationDescription = json.optString("personalizationDescription")

                            // A missing or blank value, or text that is not a JSON object, falls
                            // back to a fresh all-denied status that carries this form's provider
                            // name.
                            consentForm.consentStatus = json.optString("consentStatus").takeIf {
                                it.isNotBlank()
                            }?.let { string ->
                                runCatching { ConsentStatus.fromJson(JSONObject(string)) }.getOrDefault(ConsentStatus(consentForm.providerName))
                            } ?: ConsentStatus(consentForm.providerName)
                        }
                    }
            }
        }

        /**
         * Both choices start as "denied" and both times start at 0. A new status therefore counts
         * as not granted, and if data usage is granted without consent() being called, it is
         * already expired.
         */
        class ConsentStatus(
            var providerName: String = ""
        ) {
            var consentForDataUsage: String = CONSENT_DENIED
            var consentForPersonalization: String = CONSENT_DENIED
            var consentDate: Long = 0L
            var expiredDate: Long = 0L

            val isGrantedDataUsage: Boolean
                get() = consentForDataUsage == CONSENT_GRANTED

            val isGrantedPersonalization: Boolean
                get() = consentForPersonalization == CONSENT_GRANTED

            /**
             * True only when both fields equal "granted"; granted data usage with denied
             * personalization gives false.
             */
            val isGrantedAll: Boolean
                get() = isGrantedDataUsage && isGrantedPersonalization

            fun grantDataUsage() {
                consentForDataUsage = CONSENT_GRANTED
            }

            fun denyDataUsage() {
                consentForDataUsage = CONSENT_DENIED
            }

            fun grantPersonalization() {
                consentForPersonalization = CONSENT_GRANTED
            }

            fun denyPersonalization() {
                consentForPersonalization = CONSENT_DENIED
            }

            /**
             * Only a status with granted data usage can expire; a denied one always reports false
             * here, whatever expiredDate holds.
             */
            fun isExpired(): Boolean = isGrantedDataUsage && Calendar.getInstance().timeInMillis > expiredDate

            /**
             * Records now as consentDate, then moves the same Calendar forward by retentionPeriod
             * months to get expiredDate. A value of 12 sets expiry one year later. A value of 0
             * makes the two times equal, so isExpired turns true right after a granted consent.
             */
            fun consent(retentionPeriod: Int) {
                val nowCal = Calendar.getInstance()
                this.consentDate = nowCal.timeInMillis
                nowCal.add(Calendar.MONTH, retentionPeriod)
                this.expiredDate = nowCal.timeInMillis
            }

            /**
             * The local consentDate and expiredDate strings shadow the Long properties once those
             * are read. A zero time prints as the epoch start in the device's default time zone.
             */
            override fun toString(): String {
                val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US)
                val cal = Calendar.getInstance()
                cal.timeInMillis = consentDate
                val consentDate: String = sdf.format(cal.time)
                cal.timeInMillis = expiredDate
                val expiredDate: String = sdf.format(cal.time)

                val data = "ConsentStatus[$providerName]" +
                        "\n    consentForDataUsage($consentForDataUsage)" +
                        "\n    consentForPersonalization($consentForPersonalization)" +
                        "\n    consentDate: $consentDate" +
                        "\n    expiredDate: $expiredDate" +
                        "\n"
                return data
            }

            /**
             * Times are written as epoch milliseconds, the same numbers fromJson reads back with
             * optLong.
             */
            fun toJson() = JSONObject().also { json ->
                json.put("providerName", providerName)
                json.put("consentForDataUsage", consentForDataUsage)
                json.put("consentForPersonalization", consentForPersonalization)
                json.put("consentDate", consentDate)
                json.put("expiredDate", expiredDate)
            }

            companion object {
                /**
                 * Absent choices default to "denied" and absent times to 0, so an empty object
                 * gives an all-denied, never-consented status.
                 */
                fun fromJson(json: JSONObject) = json
                    .let { ConsentStatus(json.optString("providerName")) }
                    .also { consentStatus ->
                        consentStatus.consentForDataUsage = json.optString("consentForDataUsage", CONSENT_DENIED)
                        consentStatus.consentForPersonalization = json.optString("consentForPersonalization", CONSENT_DENIED)
                        consentStatus.consentDate = json.optLong("consentDate", 0)
                        consentStatus.expiredDate = json.optLong("expiredDate", 0)
                    }
            }
        }
    }

    @Deprecated("4.14.0.0")
    class Tracker(
        var trackingType: TrackingType,
        var name: String,
        var id: String,
        var key: String
    ) : DataModel() {
        /**
         * Starts as an empty HashMap. The declared type is the read-only Map, so callers replace
         * the whole map rather than adding entries to it.
         */
        var trackerEvents: Map<String, String> = HashMap()

        var secretId: String? = null
        var secretInfo1: String? = null
        var secretInfo2: String? = null
        var secretInfo3: String? = null
        var secretInfo4: String? = null
    }

    /**
     * Each constant's value is the string that setEnableTracker forwards to setEnableProvider.
     */
    @Deprecated("4.14.0.0")
    enum class TrackingType(val value: String) {
        SINGULAR("Singular"), ADJUST("Adjust"), APPSFLYER("AppsFlyer")
    }

    data class AnalyticsRevenue(
        var pid: String? = null,
        var title: String? = null,
        var description: String? = null,
        var currency: String? = null,
        var amountMicros: Long = 0L,
        var formattedString: String? = null,
        var price: String? = null,
        var itemCount: Int = 1,
        var refId: String? = null
    ) : Serializable {
        /**
         * A fixed serialVersionUID keeps serialized instances readable for as long as this number
         * stays the same.
         */
        companion object {
            private const val serialVersionUID = 4325983L
        }

        /**
         * Java serialization calls this hook when the stream holds no data for this class. It
         * restores amountMicros to 0 and itemCount to 1, matching the constructor defaults.
         */
        @Throws(InvalidObjectException::class)
        private fun readObjectNoData() {
            amountMicros = 0
            itemCount = 1
        }

        /**
         * Uses three sources in order: price if non-null, then amountMicros if non-zero, then
         * formattedString stripped to digits and dots, and otherwise 0.0. NumberFormat with
         * Locale.US accepts grouping commas, so "1,234.50" gives 1234.5. "$1.99" fails that parse,
         * and the fallback strips it to 1.99. With price null, amountMicros 1990000 gives 1.99.
         */
        val priceDouble: Double
            get() = price?.let {
                try {
                    NumberFormat.getInstance(Locale.US).parse(it).toDouble()
                } catch (e: Exception) {
                    it.replace("[^0-9.]".toRegex(), "").toDouble()
                }
            } ?: if (amountMicros != 0L) {
                amountMicros / 1E6
            } else {
                formattedString?.replace("[^0-9.]".toRegex(), "")?.toDouble() ?: 0.0
            }

        /**
         * Follows the same order and parsing as priceDouble but in Float, so large or finely
         * divided amounts can lose precision; amountMicros 1990000 gives 1.99f.
         */
        val priceFloat: Float
            get() = price?.let {
                try {
                    NumberFormat.getInstance(Locale.US).parse(it).toFloat()
                } catch (e: Exception) {
                    it.replace("[^0-9.]".toRegex(), "").toFloat()
                }
            } ?: if (amountMicros != 0L) {
                amountMicros / 1E6F
            } else {
                formattedString?.replace("[^0-9.]".toRegex(), "")?.toFloat() ?: 0.0f
            }

        /**
         * Unit price times count: price "1.99" with itemCount 3 gives about 5.97, and itemCount 0
         * gives 0.0.
         */
        val revenue: Double
            get() = priceDouble * itemCount
    }
}
