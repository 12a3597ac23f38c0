/*
 * Collects device and app-version facts and compares them with values stored in Property. From
 * this it decides whether the app was newly installed or updated, or whether the device
 * environment changed since the last save. The check methods only read and compare, and they leave
 * the freshly read values in this object's fields; the matching save methods later write those
 * same fields back to Property. So checkDownload must run before saveCheckDownloadResult, because
 * it is what sets curVersion, and saveDeviceInfo runs checkDeviceChanged itself if no check has
 * run yet. All comparisons treat a missing value and an empty string as equal.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

/**
 * Utility class which manages startSession and device change validation.
 */
object AuthV4Verifier {

    /**
     * Each of these fields holds the latest value read by checkDeviceChanged and stays null until
     * that method runs. saveDeviceInfo persists these fields, and outside code can read them but
     * only this object assigns them.
     */
    var country: String? = null
        private set
    var language: String? = null
        private set
    var gameLanguage: String? = null
        private set
    var deviceModel: String? = null
        private set
    var osVersion: String? = null
        private set
    var osApiLevel: String? = null
        private set
    var isRooting: String? = null
        private set
    var advertisingId: String? = null
        private set
    var androidId: String? = null
        private set
    var mdn: String? = null
        private set
    var emulator: String? = null
        private set
    var zone: String? = null
        private set
    var did: String? = null
        private set
    /**
     * Both checkDownload and checkDeviceChanged assign curVersion, and both save methods write it,
     * so whichever check ran last decides what gets stored.
     */
    var curVersion: String? = null
        private set

    val deviceId: String? = null

    /**
     * Set to true once checkDeviceChanged has run, and nothing here resets it, so saveDeviceInfo
     * rereads device info only when no check has happened before.
     */
    @Deprecated("")
    private var isCheckDeviceChangedExecuted = false

    //
    // Validators
    //

    fun startSession() {
        AuthVerifier.startSession(true)
    }

    /**
     * 앱 다운로드 관련 validation.
     * @param isPrepare 프리페어 체크인지 다운로드 체크인지 판단하기 위한 값
     * @return 업데이트 버전이 설치 되었는지 여부
     */
    fun checkDownload(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")
        // Prepare and download checks keep separate stored versions, so each one compares against
        // its own last-saved app version.
        val checkAppVersion = if (isPrepare)
            Property.INSTANCE.getValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION) else Property.INSTANCE.getValue(
            AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION
        )
        // 저장된 버전이 없으면 업데이트된 것으로 본다.
        var isUpdatedVersion = true
        // Recorded here so saveCheckDownloadResult can persist it; calling that method first would
        // write whatever curVersion already held, possibly null.
        curVersion = Android.appVersion
        if (checkAppVersion != null) { //이전 버전과 현재 버전을 확인한다.
            try {
                // Surrounding whitespace is ignored, so a stored "1.2.0 " against a current
                // "1.2.0" gives false. If curVersion is null, the stored string never equals null
                // and the result is true. Any exception here counts as not updated.
                isUpdatedVersion = checkAppVersion.trim() != curVersion?.trim()
            } catch (e: Exception) {
                e.printStackTrace()
                isUpdatedVersion = false
            }
        } else {
            // With no stored version, only the prepare check reports a new install to analytics;
            // the download check just returns true.
            if (isPrepare) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NEW_INSTALL)
            }
        }
        if (isUpdatedVersion) {
            LoggerImpl.d(
                AuthV4.TAG,
                "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. $curVersion"
            )
        } else {
            LoggerImpl.d(
                AuthV4.TAG,
                "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is $curVersion"
            )
        }
        return isUpdatedVersion
    }

    /**
     * 앱 다운로드 관련 validation.
     * version 을 property 에 저장한다.
     * @param isPrepare 프리페어 체크인지 다운로드 체크인지 판단하기 위한 값
     */
    @Synchronized
    fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")
        // Writes curVersion under the same key that checkDownload reads for this isPrepare value;
        // the returned result is that of writeProperties.
        if (isPrepare) {
            Property.INSTANCE.setValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION, curVersion)
        } else {
            Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, curVersion)
        }
        return Property.INSTANCE.writeProperties()
    }

    @Deprecated("")
    @Synchronized
    fun checkDeviceChanged(): Boolean {
        // Reads the current values into the object's fields rather than locals, so saveDeviceInfo
        // can later store exactly what was compared here.
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")
        // property 와 값을 비교하기 위해 최신 디바이스 정보를 가져온다.
        country = Android.getCountry()
        language = Android.getLanguage()
        gameLanguage = ConfigurationImpl.hiveLanguage
        deviceModel = Android.getDeviceModel()
        osVersion = Android.OSVersion
        // Non-string results are turned into strings because stored values are compared as text,
        // for example a rooting flag becomes "true" or "false".
        osApiLevel = Android.OSVersionCode.toString()
        isRooting = Android.isRooting().toString()
        advertisingId = Android.getAdvertisingId()
        androidId = Android.getAndroidId()
        mdn = Android.getMobileDeviceNumber()
        emulator = Android.isEmulator()
        zone = Configuration.getZone().name

        // did 와 version 정보를 가져온다.
        did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        curVersion = Android.appVersion
        // Marked before the comparisons so that a later saveDeviceInfo call stores these values
        // without reading them again.
        isCheckDeviceChangedExecuted = true

        // 이전 값을 가져온다.
        val prevCountry = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_COUNTRY)
        val prevLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_LANGUAGE)
        val prevGameLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE)
        val prevDeviceModel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL)
        val prevOSVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_VERSION)
        val prevOSApiLevel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL)
        val prevIsRooting = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_IS_ROOTING)
        val prevAdvertisingId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID)
        val prevAndroidId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ANDROID_ID)
        val prevMdn = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_MDN)
        val prevEmulator = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_EMULATOR)
        val prevZone = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ZONE)
        val prevDid = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DID)
        val prevAppVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_APP_VERSION)

        // property 에서 버전정보를 받아올 수 없는경우 신규설치 진입
        var isChanged = checkDownload(false)

        // 각각을 비교한다.
        if (isNotEquals(country, prevCountry)) {
            // The starting value comes from checkDownload(false), which compares against the
            // download-check key and sets curVersion again. Every field is then compared with no
            // early exit, and the result is true if that check reported an update or any single
            // field differs from its stored value.
            isChanged = true
        }
        if (isNotEquals(language, prevLanguage)) {
            isChanged = true
        }
        if (isNotEquals(gameLanguage, prevGameLanguage)) {
            isChanged = true
        }
        if (isNotEquals(deviceModel, prevDeviceModel)) {
            isChanged = true
        }
        if (isNotEquals(osVersion, prevOSVersion)) {
            isChanged = true
        }
        if (isNotEquals(osApiLevel, prevOSApiLevel)) {
            isChanged = true
        }
        if (isNotEquals(isRooting, prevIsRooting)) {
            isChanged = true
        }
        if (isNotEquals(advertisingId, prevAdvertisingId)) {
            isChanged = true
        }
        if (isNotEquals(androidId, prevAndroidId)) {
            isChanged = true
        }
        if (isNotEquals(mdn, prevMdn)) {
            isChanged = true
        }
        if (isNotEquals(emulator, prevEmulator)) {
            isChanged = true
        }
        if (isNotEquals(zone, prevZone)) {
            isChanged = true
        }
        if (isNotEquals(did, prevDid)) {
            isChanged = true
        }
        // This compares against the version saveDeviceInfo stored, a key separate from the one
        // checkDownload(false) used above, so both versions must match for this to stay false.
        if (isNotEquals(curVersion, prevAppVersion)) {
            isChanged = true
        }
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $isChanged")
        return isChanged
    }

    @Deprecated("")
    @Synchronized
    fun saveDeviceInfo() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")
        // The writes run on a new thread, so this method returns before they finish and its
        // @Synchronized lock covers only starting the thread; checkDeviceChanged takes the
        // object's lock itself when called from that thread.
        Thread(Runnable {
            if (!isCheckDeviceChangedExecuted) {
                // Fills the fields when no check has run yet, so that a first call does not store
                // every value as null.
                checkDeviceChanged()
            }

            // 계산된 현재 디바이스 정보를 property 에 저장한다.
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_COUNTRY, country)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_LANGUAGE, language)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE, gameLanguage)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL, deviceModel)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_VERSION, osVersion)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL, osApiLevel)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_IS_ROOTING, isRooting)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID, advertisingId)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ANDROID_ID, androidId)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_MDN, mdn)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_EMULATOR, emulator)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DID, did)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ZONE, zone)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_APP_VERSION, curVersion)
            // Persists all keys in one write; its result is not passed back to the caller.
            Property.INSTANCE.writeProperties()
        }).start()
    }

    //
    // Private methods
    //
    private fun isNotEquals(a: String?, b: String?): Boolean {
        // Null is treated as an empty string, so null against "" counts as equal, while "KR"
        // against null counts as different.
        return (if (a != null) a else "") != if (b != null) b else ""
    }
}
