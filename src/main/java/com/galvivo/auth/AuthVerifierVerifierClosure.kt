/*
 * Handles the result of a Download request in the auth flow. On success it reads device and
 * configuration values from Android, Configuration and ConfigurationImpl. It stores them in
 * Property under the DIDCHECK keys, records the app version for the download check, and takes the
 * server's DID and session limits. It then calls writeProperties once. Whatever the outcome, it
 * next calls AuthVerifier.startSession and queues the listener on the main looper.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galvivo.Configuration
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.protocol.activeuser.Download

// Stores the device check values after a successful download, then starts the session and notifies on the main thread.
internal class AuthVerifierVerifierClosure(private val listener: () -> Unit) : (Download) -> Unit {
    /**
     * Success gates only the Property writes. A failed download still reaches startSession and the
     * listener, so the callback alone does not show whether values were stored.
     */
    override fun invoke(download: Download) {
        if (download.response.isSuccess) {
            Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, Android.appVersion)

            val mdn = Android.getMobileDeviceNumber()
            val androidId = Android.getAndroidId()
            val osVersion = Android.OSVersion
            val isRooting = Android.isRooting().toString()
            // This is read before the server's DID may replace it below, so DIDCHECK_DID records
            // the earlier DID. For example, with "A" stored and "B" in the response, DIDCHECK_DID
            // becomes "A" and DID becomes "B".
            val did = Property.INSTANCE.getValue(AuthKeys.DID)
            val zone = Configuration.getZone().name
            val country = Android.getCountry()
            val language = Android.getLanguage()
            val hiveLanguage = ConfigurationImpl.hiveLanguage
            val deviceModel = Android.getDeviceModel()
            val osVersionCode = Android.OSVersionCode.toString()
            val emulator = Android.isEmulator()
            val advertisingId = Android.getAdvertisingId()
            val appVersion = Android.appVersion

            // Each DIDCHECK key is written only when its value is neither null nor empty. An
            // unavailable value leaves that key's earlier value in place rather than clearing it.
            if (!TextUtils.isEmpty(mdn)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_MDN, mdn)
            }

            if (!TextUtils.isEmpty(androidId)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ANDROID_ID, androidId)
            }

            if (!TextUtils.isEmpty(osVersion)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_VERSION, osVersion)
            }

            // isRooting and osVersionCode come from toString(), which never yields an empty
            // string, so these two keys are always written on success.
            if (!TextUtils.isEmpty(isRooting)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_IS_ROOTING, isRooting)
            }

            if (!TextUtils.isEmpty(did)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DID, did)
            }

            if (!TextUtils.isEmpty(zone)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ZONE, zone)
            }

            if (!TextUtils.isEmpty(country)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_COUNTRY, country)
            }

            if (!TextUtils.isEmpty(language)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_LANGUAGE, language)
            }

            if (!TextUtils.isEmpty(hiveLanguage)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_GAME_LANGUAGE, hiveLanguage)
            }

            if (!TextUtils.isEmpty(deviceModel)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_MODEL, deviceModel)
            }

            if (!TextUtils.isEmpty(osVersionCode)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_API_LEVEL, osVersionCode)
            }

            if (!TextUtils.isEmpty(emulator)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_EMULATOR, emulator)
            }

            if (!TextUtils.isEmpty(advertisingId)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ADVERTISING_ID, advertisingId)
            }

            if (!TextUtils.isEmpty(appVersion)) {
                Property.INSTANCE.setValue(AuthKeys.DIDCHECK_APP_VERSION, appVersion)
            }

            // A blank DID in the response keeps the DID already stored.
            if (download.response.did.isNotBlank()) {
                Property.INSTANCE.setValue(AuthKeys.DID, download.response.did)
            }

            // Both limits are stored as the string form of the response fields on every successful
            // download.
            Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, download.response.session_max_num.toString())
            Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, download.response.session_max_time.toString())

            // This runs once, after every setValue call in the success branch.
            Property.INSTANCE.writeProperties()
        }

        // This runs whatever the response, and after the writes above.
        AuthVerifier.startSession()

        // The listener is posted rather than called inline, so it runs from the main thread's
        // queue even when invoke runs on another thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            listener()
        }
    }
}
