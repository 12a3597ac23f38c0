package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * The V1 device check and play sessions. A new install or app version reports a download, a
 * changed device reports its new values; each then starts a session. Sessions are kept on the
 * device and reported together once the download answer's limits (count or seconds) are reached.
 */
object AuthVerifier {
    private var startedActivities = 0

    fun verifier(listener: () -> Unit) {
        if (Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION) != Android.appVersion) {
            LoggerImpl.i(Auth.TAG, "[AuthVerifier] download")
            AuthNetwork.ActiveUser.download().request(AuthVerifierVerifierClosure(listener))
        } else if (isDeviceChanged()) {
            LoggerImpl.i(Auth.TAG, "[AuthVerifier] update did")
            AuthNetwork.ActiveUser.updateDid().request(AuthVerifierVerifierClosure2(listener))
        } else {
            startSession()
            Handler(Looper.getMainLooper()).post { listener() }
        }
    }

    private fun isDeviceChanged(): Boolean = mapOf(
        AuthKeys.DIDCHECK_ANDROID_ID to Android.getAndroidId(),
        AuthKeys.DIDCHECK_OS_VERSION to Android.OSVersion,
        AuthKeys.DIDCHECK_ZONE to ConfigurationImpl.zone.name,
        AuthKeys.DIDCHECK_COUNTRY to Android.getCountry(),
        AuthKeys.DIDCHECK_LANGUAGE to Android.getLanguage(),
        AuthKeys.DIDCHECK_GAME_LANGUAGE to ConfigurationImpl.hiveLanguage,
        AuthKeys.DIDCHECK_DEVICE_MODEL to Android.getDeviceModel(),
        AuthKeys.DIDCHECK_OS_API_LEVEL to Android.OSVersionCode.toString(),
    ).any { (key, value) -> (Property.INSTANCE.getValue(key) ?: "") != (value ?: "") }

    /** Adds a session; [sendNow] reports the kept sessions at once instead of waiting for the limits. */
    @JvmOverloads
    fun startSession(sendNow: Boolean = false) {
        val now = System.currentTimeMillis() / 1000
        val sessions = runCatching { JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)) }.getOrElse { JSONArray() }
        sessions.put(JSONObject().put("start", now))
        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
        Property.INSTANCE.writeProperties()

        val limitNum = Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_NUM)?.toIntOrNull() ?: 0
        val limitTime = Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_TIME)?.toIntOrNull() ?: 0
        val firstStart = sessions.optJSONObject(0)?.optLong("start") ?: now
        if (sendNow || (limitNum in 1..sessions.length()) || (limitTime > 0 && now - firstStart >= limitTime)) {
            AuthNetwork.ActiveUser.sessionLog().request { sessionLog ->
                if (sessionLog.response.isSuccess) {
                    Property.INSTANCE.removeValue(AuthKeys.SESSION_DATA)
                    Property.INSTANCE.writeProperties()
                }
            }
        }
    }

    /** A new session starts when the game comes back to the foreground. */
    fun onActivityStarted() {
        if (startedActivities++ == 0 && AuthImpl.isInitialize) startSession()
    }

    fun onActivityStoped() {
        if (startedActivities > 0) startedActivities--
    }
}
