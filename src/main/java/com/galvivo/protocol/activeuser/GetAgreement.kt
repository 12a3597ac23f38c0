/*
 * Requests the agreement settings from the ActiveUser agreement endpoint and turns the reply into
 * typed fields and process-wide settings. The init block picks the body keys. toCoreRequest points
 * the shared coreRequest at the agreement URL before the parent takes over. toResponse lets the
 * parent handle the raw reply first, then builds GetAgreementResponse from it. Parsing also seeds
 * HiveTime's base time from the Date header and copies several values into Configuration, so a
 * successful call changes global state that other code reads later.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

class GetAgreement: ActiveUser() {

    /**
     * Registers each body key through the core put extension; the value each key gets is decided
     * there, not here.
     */
    init {

        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }

    /**
     * The field defaults (-1, empty, true for typeTerms) survive only when the matching JSON
     * object is missing or parsing fails. Inside a present object, org.json's opt getters give 0,
     * an empty string or false for a missing key, so an agreement object without is_show_terms
     * turns typeTerms false.
     */
    class GetAgreementResponse(coreResponse: Response): ActiveUser.ActiveUserResponse(coreResponse) {
        var agreement_show: Int = -1
        var agreement_version: Int = -1
        var agreement_url: String = ""
        var agreement_review_url : String = ""
        var agreement_scheme : String = ""
        var typeTerms : Boolean = true
        var agreement_ex_show: Int = -1
        var agreement_ex_url: String = ""
        var appindex: Int = -1
        var hive_country: String? = ""
        var company: String = ""
        var companyName: String = ""
        var gameId: String = ""
        var typeSms: Boolean = false
        var timezone: JSONObject? = null
        var companyIndex : Int = 0

        init {
            // Header parsing has its own try, so a missing or malformed Date header only logs a
            // warning and never blocks the agreement parsing below.
            try {
                // Take the base time from the server's Date header, only if not set yet
                if (!HiveTime.isSetBaseTime) {
                    val dateString = coreResponse.header["Date"] as String?
                    if (dateString != null) {
                        // The pattern reads HTTP-style dates (abbreviated weekday, comma, day,
                        // abbreviated month, year, time, zone); Locale.US keeps the English names
                        // parseable under any device locale.
                        val dateFormat = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz",
                            Locale.US)
                        val date = dateFormat.parse(dateString)
                        if (date != null) {
                            HiveTime.baseTime = Timestamp(date.time)
                        }
                    }
                }

            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
            }

            if (this.isSuccess) {
                try {
                    val agreement_info = this.contentJSONObject.optJSONObject("agreement")
                    agreement_info?.let {
                        this.agreement_show = it.optInt("show")
                        this.agreement_version = it.optInt("version")
                        this.agreement_url = it.optString("url")
                        this.agreement_review_url = it.optString("review_url")
                        this.agreement_scheme = it.optString("scheme")
                        this.typeTerms = it.optBoolean("is_show_terms")
                        this.typeSms = it.optBoolean("is_show_sms")
                    }

                    val agreement_info_ex = this.contentJSONObject.optJSONObject("agreement_ex")
                    // Presence alone decides agreement_ex_show: 1 with its url read when the
                    // object exists, 0 otherwise.
                    if (agreement_info_ex == null) {
                        this.agreement_ex_show = 0
                    } else {
                        this.agreement_ex_show = 1
                        this.agreement_ex_url = agreement_info_ex.optString("url")

                    }

                    this.appindex = this.contentJSONObject.optInt("appindex")
                    Configuration.appindex = this.appindex

                    // optString yields an empty string when hive_country is absent, and that empty
                    // value still overwrites Configuration.hiveCountry.
                    val hiveCountry = this.contentJSONObject.optString("hive_country")
                    this.hive_country = hiveCountry
                    Configuration.hiveCountry = hiveCountry

                    // Unlike the other values, Configuration.timezone is replaced only when the
                    // reply has a timezone object, so an earlier value is kept otherwise.
                    val timezone_info = this.contentJSONObject.optJSONObject("timezone")
                    timezone_info?.let {
                        this.timezone = timezone_info
                        Configuration.timezone = it
                    }

                    this.company = this.contentJSONObject.optString("company")
                    Configuration.company = this.company

                    this.companyName = this.contentJSONObject.optString("company_name")
                    Configuration.companyName = this.companyName

                    this.companyIndex = contentJSONObject.optInt("company_index")
                    Configuration.companyIndex = this.companyIndex

                    this.gameId = this.contentJSONObject.optString("game_id")
                    Configuration.gameId = this.gameId

                    Configuration.minGooglePlayServices = this.contentJSONObject.optInt("min_google_play_services",0)
                }
                catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    this.errno = -1
                    this.error = "[Exception] $e"
                }
            }
        }
    }

    /**
     * Set only by toResponse; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var response: GetAgreementResponse

    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetAgreementResponse(coreResponse)
    }
}
