/*
 * Handles the result of an UpdateDid request. On success it gathers the same device and
 * configuration values and writes every DIDCHECK key, storing "" for any null or empty value so
 * older entries are cleared. It also takes a non-blank DID from the response and calls
 * writeProperties once. It does not touch the download-check app version or the session limits. It
 * then always starts the session and queues the listener on the main looper.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.protocol.activeuser.UpdateDid

// Overwrites all device check values after a successful DID update (empty when unavailable), then starts the session.
internal class AuthVerifierVerifierClosure2(private val listener: () -> Unit) : (UpdateDid) -> Unit {
    override fun invoke(update: UpdateDid) {
        // On failure no Property values change, yet the session still starts and the listener is
        // still posted.
        if (update.response.isSuccess) {

            val mdn = Android.getMobileDeviceNumber()
            val androidid = Android.getAndroidId()
            val osVersion = Android.OSVersion
            val isRooting = Android.isRooting().toString()
            // Here the zone comes from ConfigurationImpl.zone, while the Download handler uses
            // Configuration.getZone(). Both store the zone's name.
            val zone = ConfigurationImpl.zone.name
            // This is read before the response DID is stored, so DIDCHECK_DID keeps the earlier
            // DID. For example, with "A" stored and "B" in the response, DIDCHECK_DID becomes "A"
            // and DID becomes "B".
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val country = Android.getCountry()
            val language = Android.getLanguage()
            val hiveLanguage = ConfigurationImpl.hiveLanguage
            val deviceModel = Android.getDeviceModel()
            val osVersionCode = Android.OSVersionCode.toString()
            val emulator = Android.isEmulator()
            val advertisingId = Android.getAdvertisingId()
            val appVersion = Android.appVersion

            // TextUtils.isEmpty is true for both null and "", so each key is written every time. A
            // null mdn becomes "", replacing any earlier value, whereas the Download handler would
            // keep that earlier value.
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_MDN, if (TextUtils.isEmpty(mdn)) "" else mdn)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ANDROID_ID, if (TextUtils.isEmpty(androidid)) "" else androidid)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_VERSION, if (TextUtils.isEmpty(osVersion)) "" else osVersion)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_IS_ROOTING, if (TextUtils.isEmpty(isRooting)) "" else isRooting)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ZONE, if (TextUtils.isEmpty(zone)) "" else zone)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DID, if (TextUtils.isEmpty(did)) "" else did)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_COUNTRY, if (TextUtils.isEmpty(country)) "" else country)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_LANGUAGE, if (TextUtils.isEmpty(language)) "" else language)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_GAME_LANGUAGE, if (TextUtils.isEmpty(hiveLanguage)) "" else hiveLanguage)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_MODEL, if (TextUtils.isEmpty(deviceModel)) "" else deviceModel)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_API_LEVEL, if (TextUtils.isEmpty(osVersionCode)) "" else osVersionCode)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_EMULATOR, if (TextUtils.isEmpty(emulator)) "" else emulator)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ADVERTISING_ID, if (TextUtils.isEmpty(advertisingId)) "" else advertisingId)
            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_APP_VERSION, if (TextUtils.isEmpty(appVersion)) "" else appVersion)

            // A blank DID in the response is ignored, keeping the current DID.
            if (update.response.did.isNotBlank()) {
                Property.INSTANCE.setValue(AuthKeys.DID, update.response.did)
            }

            // This is called once, after every write in the success branch.
            Property.INSTANCE.writeProperties()
        }

        // This runs whatever the response, after the writes above.
        AuthVerifier.startSession()

        // The listener runs later on the main thread through its message queue, not inline inside
        // invoke.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            listener()
        }
    }
}
