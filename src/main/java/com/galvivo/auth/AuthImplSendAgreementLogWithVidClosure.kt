/*
 * Reads the stored JSON of agreement versions by country and appends the signed-in vid to the vid
 * array of the upper-cased hive country. The JSON is then written back. A failed answer is only
 * logged.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.Agreement
import org.json.JSONObject

/** Once the agreement log is sent, the signed-in vid joins the country's sent list, so it is sent once. */
internal object AuthImplSendAgreementLogWithVidClosure : (Agreement) -> Unit {
    override fun invoke(agreement: Agreement) {
        if (!agreement.response.isSuccess) {
            LoggerImpl.w(Auth.TAG, "sendAgreementLogWithVid, failed : ${agreement.response.error}")
            return
        }
        // With no hive country, or with no stored JSON (next lines), the call ends without writing
        // anything.
        val countryCode = ConfigurationImpl.hiveCountry?.uppercase() ?: return
        // A country missing from the JSON, or one without a vid array, throws. The exception is
        // logged and the property stays unchanged.
        try {
            val json = JSONObject(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID) ?: return)
            json.getJSONObject(countryCode).getJSONArray("vid").put(AuthImpl.loginedVid)
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, json.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            LoggerImpl.w(Auth.TAG, "sendAgreementLogWithVid, exception : $e")
        }
    }
}
