/*
 * Drives the legacy sign-in flow: SDK initialization, agreement (terms/SMS) handling, picking a
 * login type, login, logout, sign-out, terms and adult-confirm screens, and emergency sign-in.
 * Initialization runs in stages named in the logs: whitelist provisioning (1-1), get_agreement
 * (2), processAgreement (3), onAgreementUIFinish (4), promotion download or PGS login (5), then
 * processLoginType (6), which ends in onInitializeSuccess or a guest preLogin request. The stages
 * are linked by the listener interfaces at the bottom and by the closure objects each request
 * receives. Shared state lives in this singleton: the isInitialize and isLoginInProgress guards,
 * the current account (mirrored into HiveLifecycle), and agreement and session values persisted
 * through Property. Results to app listeners are mostly posted to the main looper.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import android.widget.Toast

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity

import java.net.URLDecoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so every field below is process-wide state shared by all callers and by the closure
 * objects that continue each flow; a value one flow leaves behind is what the next flow sees.
 */
internal object AuthImpl : HiveAuth {

    private const val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 0
    private const val ON_AGREEMENT_UI_FINISH_REQUEST_PROMOTION_DOWNLOAD_INFO = 1

    // processAgreement 결과 코드
    private const val PROCESS_AGREEMENT_SHOW_AGREEMENT = 0
    /**
     * Result codes that processAgreement passes to ProcessAgreementListener.onFinish: 0 means the
     * agreement screen must be shown, 1 means it can be skipped.
     */
    private const val PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT = 1
    /**
     * 2 means get_agreement answered with a non-zero errno; processAgreement reports it without
     * reading any stored agreement state.
     */
    private const val PROCESS_AGREEMENT_RESPONSE_ERROR = 2

    // User agreement terms
    const val USER_AGREE_SUCCESS = 0
    const val USER_AGREE_PRIVACY_SUCCESS = 1000

    /**
     * Copy of agreement_show from the latest get_agreement response, taken before processAgreement
     * branches; sendAgreementLogWithVid sends nothing while it is 0.
     */
    private var agreementShowValue = 0
    /**
     * Agreement version that processAgreement decided must be shown; onInitializeSuccess writes it
     * for the current country. It stays 0 when no screen was needed, and because
     * setAgreementCountryAndVersionInfo only raises a stored version, 0 can create a country entry
     * but never lowers one (stored 3, passed 0: unchanged).
     */
    private var checkedAgreementVersion = 0
    /**
     * Set to true only by onInitializeSuccess; login, logout, signOut, showTerms,
     * showAdultConfirm, showLoginSelection and bindLogin answer -7 AuthNotInitialized until then,
     * and memoryReset leaves it as it is.
     */
    var isInitialize = false
    /**
     * Re-entry guard for initializeV1; initialize clears it when the configuration XML cannot be
     * parsed.
     */
    internal var isInProgressInitializeV1 = false

    /**
     * Set by onEmergencyMode; while true, signOut answers -2 AuthInvalidUser instead of calling
     * the server.
     */
    private var isEmergencyMode = false    //긴급모드 체크(withUserID)

    /**
     * Setting this also replaces HiveLifecycle.account, so the two always move together when
     * assigned through this property.
     */
    internal var currentAccount: Auth.Account? = null
        set(value) {
            field = value
            // A null account is mirrored as a newly constructed HiveAccount, so
            // HiveLifecycle.account itself is never set to null from here.
            HiveLifecycle.account = value ?: HiveLifecycle.HiveAccount()
        }
    /**
     * Login type chosen at initialization and stored by onInitializeSuccess; requestUpdate
     * proceeds only when it is SELECT, and memoryReset and logoutForHiveUserExit set it back to
     * null.
     */
    var loginType: Auth.LoginType? = null

    /**
     * Set at the start of initialize; while true a second initialize is refused with -3 posted to
     * the main thread. In this object it is cleared only on a configuration parse failure.
     */
    internal var isInProgressInitialize = false

    /**
     * Guard shared by login, showLoginSelection, logout, signOut and getAccountV1; set when a
     * login request starts, cleared by the error branches of login and by memoryReset.
     */
    var isLoginInProgress = false
    /**
     * Set by showTerms just before launching the terms UI; while true a further showTerms call
     * gets -3 AuthCanceled instead of opening a second screen.
     */
    internal var isInProgressTerms = false
    /**
     * Read elsewhere to decide whether the notice popup appears; setShowsNoticePopup and
     * setShowNotice both write this same field.
     */
    internal var showsNoticePopup = true
    /**
     * Notified by onAgreementUIFinish with USER_AGREE_SUCCESS once the agreement screen closes.
     */
    private var userAgreeListener: UserAgreeListener? = null

    /**
     * Vid for which sendAgreementLogWithVid last started an agreement log request; it is set
     * before the request is sent.
     */
    var loginedVid: String = ""

    //for SocialService
    var peppermintCurrentUid: String = ""
    var peppermintCurrentSession: String = ""

    /**
     * Replaced on every initialize with a closure that wraps the caller's listener and API name;
     * onInitializeSuccess and onInitializeFail report through it, so a later initialize redirects
     * the result of an earlier one.
     */
    private var internalAuthInitializeListener: Auth.AuthInitializeListener? = null

    // 선택 로그인에 사용할 select url
    internal var recentSelectAccountUrl: String? = null

    /**
     * 약관 처리가 끝난 뒤 초기화 흐름을 이어가기 위한 리스너
     */
    private var internalAfterAgreementListener: AfterAgreementListener? = null


    /**
     * True only when the stored privacy state is exactly COMPLETED. An absent value, HOLD, or
     * AGREE (written by onAgreementUiResult) all yield false; AGREE becomes COMPLETED only after
     * executeModules runs on a later pass.
     */
    private fun isCheckedAgreement(): Boolean {
        LoggerImpl.d(Auth.TAG, "isCheckedAgreement")
        val agreementSavedState: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        return if (agreementSavedState != null && agreementSavedState == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.d(Auth.TAG, "user already saw agreement (agreementSavedState)")
            true
        } else
            false
    }

    /**
     * Returns null both before initialization and while a login is running, so a null here does
     * not by itself mean that no one is signed in; after those checks it returns currentAccount,
     * which may also be null.
     */
    fun getAccountV1(): Auth.Account? {
        if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[getAccount] need initialize first")
            return null
        }
        if (isLoginInProgress) {
            LoggerImpl.w(Auth.TAG, "[getAccount] login is already in progress")
            return null
        }
        LoggerImpl.iL(Auth.TAG, "[getAccount] : $currentAccount")

        return currentAccount
    }

    /**
     * 현재 계정 정보를 반환합니다.
     * 초기화 전이거나 로그인 중이면 빈 Account 를 반환하여 null 을 방지합니다.
     */
    fun getAccount(): Auth.Account {
        return getAccountV1() ?: Auth.Account()
    }

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // The caller name obtained here travels inside the closure so the permission callback can
        // be logged against the API the app called.
        val callMethodName: String = LoggerImpl.getCallMethodName(2)
        PermissionImpl.requestPermissionViewData(AuthImplRequestPermissionViewDataClosure(callMethodName, listener))
    }

    fun setUserAgreeListener(callback: UserAgreeListener) {
        userAgreeListener = callback
    }

    fun getUserAgreeListener(): UserAgreeListener? {
        return userAgreeListener
    }

    /**
     * @return DID
     */
    fun getDID(): String? {
        // Returns whatever DID is stored, or null when none has been saved yet; no network call is
        // made.
        return Property.INSTANCE.getValue(AuthKeys.DID)
    }

    /**
     * 공지사항 수신용 팝업을 사용 유무
     * true(default) -> 팝업이 활성화 되어 자동으로 공지사항 수신용 팝업이 활성화 됩니다.
     * false -> 공지사항 수신용 팝업이 활성화 되지 않습니다.
     * @param showsPopup 공지사항 수신용 팝업을 사용 여부
     */
    fun setShowsNoticePopup(showsPopup: Boolean) {
        showsNoticePopup = showsPopup
    }


    //region V4 Log In
    /**
     * Initialize SDK (V4 Login)
     *
     * @param initializeListener 인증 초기화 리스너
     * @param engagementListener 리엔게이지먼트 통신 리스너
     */
    fun initializeV4(
        initializeListener: Auth.AuthInitializeListener?,
        engagementListener: HiveUserEngagement.UserEngagementListener?
    ) {
        // V4 initialization first marks the lifecycle as not standalone, then runs the shared
        // initialize with the V4 closure as the stage listener.
        LoggerImpl.i(Auth.TAG, "initializeV4")
        HiveLifecycle.isStandAlone = false
        initialize(initializeListener, engagementListener, AuthImplInitializeV4Closure())
    }
    //endregion

    //region V1 Log In
    /**
     * Initialize SDK (V1 Login)
     *
     * @param zone               zone 타입
     * @param initializeListener 인증 초기화 리스너
     * @param engagementListener 리엔게이지먼트 통신 리스너
     */
    fun initializeV1(
        zone: HiveZoneType,
        initializeListener: Auth.AuthInitializeListener?,
        engagementListener: HiveUserEngagement.UserEngagementListener?
    ) {
        // Computed only for the log line; isStandAlone is read before any state below is changed.
        val isSdkV1 = !HiveLifecycle.isStandAlone
        LoggerImpl.i(Auth.TAG, "initializeV1, server state set (isSDKv1: $isSdkV1)")

        // A repeated V1 call returns silently without invoking initializeListener, unlike the
        // in-progress guard inside initialize, which posts -3.
        if (isInProgressInitializeV1)
            return
        isInProgressInitializeV1 = true

        // The zone and migrated V1 properties must be in place before initialize parses the
        // configuration and sends its first requests.
        ConfigurationImpl.zone = zone
        ConfigurationImpl.migrateSdkv1PropData()
        initialize(initializeListener, engagementListener, AuthImplInitializeV1Closure())
    }
    //endregion

    //region initialize
    /**
     * Initialize HIVE SDK
     *
     * @param initializeListener 인증 초기화 리스너
     * @param engagementListener 리엔게이지먼트 통신 리스너
     * @param initListener       초기화 프로세스( V1 Login / V4 Login) 리스너
     * @see #initializeV1 , #initializeV4
     */
    fun initialize(
        initializeListener: Auth.AuthInitializeListener?,
        engagementListener: HiveUserEngagement.UserEngagementListener?,
        initListener: AuthInitListener?
    ) {

        // AuthV4 가 이미 setup 된 경우 중복으로 실행되지 않도록 막는다
        if (AuthV4Impl.isSetup) {
            // Posting keeps the callback on the main thread and after this method returns, the
            // same as the other early-exit branches of initialize.
            Handler(Looper.getMainLooper()).post {
                val msg = "AuthV4 is already setup. Please use AuthV4 class."
                LoggerImpl.w(Auth.TAG, msg)
                initializeListener?.onAuthInitialize(ResultAPI(-2, ResultAPI.Code.AuthOnRunningV4, msg), null)
            }
            return
        }

        // Concurrent initialize calls are rejected here; only the first call proceeds to set the
        // flag below.
        if (isInProgressInitialize) {
            Handler(Looper.getMainLooper()).post {
                val msg = "AuthV4 Setup is already in progress!"
                LoggerImpl.w(Auth.TAG, msg)
                initializeListener?.onAuthInitialize(ResultAPI(-3, ResultAPI.Code.AuthInProgressInitialize, msg), null)
            }
            return
        }

        // Set before any work so that a second call arriving during the network stages is rejected
        // by the check above.
        isInProgressInitialize = true

        //incorrect network transaction
        NetworkSessionDelimiter.reset()

        // Caller name captured here is stored in the initialize closure and used when logging the
        // final callback.
        val apiName = LoggerImpl.getCallMethodName(2)

        // 1. HIVE SDK version
        val sb = StringBuffer()
        sb.append("\n=== SDK Version ===\n")
        sb.append("HIVE SDK=").append(Configuration.getHiveSDKVersion()).append("\n")
        sb.append("=== SDK Version ===\n\n\n")
        LoggerImpl.d(Auth.TAG, sb.toString())

        // The engagement module is optional: the safe cast gives null when it is not registered or
        // not a HiveUserEngagement, and the listener is then dropped without error.
        if (engagementListener != null) {
            val hiveUserEngagementModule =
                HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement
            hiveUserEngagementModule?.setEngagementListener(engagementListener)
        }

        // A parse failure clears both in-progress flags so the app can call initialize again, then
        // reports -1 AuthInvalidConfigurationXml on the main thread; nothing after this point
        // runs.
        if (!ConfigurationImpl.parseXmlConfigurationFile()) {
            isInProgressInitialize = false
            isInProgressInitializeV1 = false

            Handler(Looper.getMainLooper()).post {
                val message = "parse error - check configuration xml file"
                LoggerImpl.w(Auth.TAG, message)
                initializeListener?.onAuthInitialize(
                    ResultAPI(-1, ResultAPI.Code.AuthInvalidConfigurationXml, message),
                    null
                )
            }
            return
        }

        //region get advertising id
        val did = Android.getAdvertisingId()
        // Logs the advertising id or a fallback message; the value is only logged here and is not
        // stored.
        val sbDid = StringBuffer().also {
            it.append("\n=== Advertising ID in initialize ===\n")
            if (did != null) {
                it.append(did)
            } else {
                it.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
            }
            it.append("\n=== Advertising ID ===\n\n")
        }
        LoggerImpl.dL(sbDid.toString())
        //endregion
        Android.isEmulator()

        // discard old logs if exists
        RemoteLoggerV2.discardStackedLog()

        // first, regard initialization is success.
        internalAuthInitializeListener = AuthImplInitializeClosure5(apiName, initializeListener)

        // API-call log for the public initialize entry; it prints the caller's listener, not the
        // wrapping closure.
        LoggerImpl.i(
            Auth.TAG,
            String.format(
                "[API_CALL] ===  %s() ===\nlistener = %s",
                "Auth.initialize()",
                initializeListener
            )
        )

        // 0-1. 리퍼럴 체크
        if (Property.INSTANCE.getValue("auth.is_sent_referrer") == "false") {
            // The referrer request goes out only when the stored flag is the string "false"; an
            // absent key reads as null and skips it.
            AuthNetwork.ActiveUser.referrer(AuthImplInitializeClosure6)
        }

        // 1. PROVISION 1. get white list domain
        requestGetWhitelistDomain(AuthImplInitializeClosure7(initListener))

        // Emulator name and cause saved by an earlier run, defaulting to empty strings; the
        // branches below compare them with the current detection and log only on change.
        val prevEmulatorName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val prevEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")

        // Detection uses the most recent activity; the whitelist request has already been sent, so
        // emulator handling runs alongside it rather than gating it.
        val activity = HiveActivity.recentActivity
        val emulatorDetector = EmulatorDetector(activity)
        // Any exception from detection, clipboard, toast or storage is printed and swallowed, so
        // emulator detection can never fail initialization.
        try {
            val emulatorInfo = emulatorDetector.checkEmulator()
            // The clipboard copy and toast happen only when logging is enabled in the
            // configuration; storage and analytics below run regardless.
            if (emulatorInfo != null && Configuration.getUseLog()) {
                Android.runOnMainThread(Runnable {
                    Android.copyToClipboard(activity, "EmulatorDetector", emulatorInfo.cause)
                    val toast = Toast.makeText(
                        HiveActivity.recentActivity,
                        emulatorInfo.emulatorName,
                        Toast.LENGTH_LONG
                    )
                    toast.show()
                })
            }
            // Four cases: nothing stored and nothing detected does nothing; nothing stored but
            // detection A/c stores A/c and sends one log; A stored but nothing detected sends (A,
            // "") and clears both; A stored and detected again is handled in the else branch.
            if (prevEmulatorName.isEmpty()) {
                if (emulatorInfo != null) {
                    //현재는 로그인이 되지 않았기 때문에 저장
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)

                    //로그 전송
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(
                        emulatorInfo.emulatorName,
                        emulatorInfo.cause
                    )
                }
            } else if (emulatorInfo == null) {
                // The cause is cleared before the log and the name after it, so the log still
                // carries the previous name with an empty cause.
                Property.INSTANCE.setValue("EmulatorCause", "")
                //로그 전송
                AnalyticsImpl.sendClientEmulatorBaseDataLog(
                    prevEmulatorName,
                    ""
                )
                Property.INSTANCE.setValue("EmulatorDetector", "")
            } else {
                // Same emulator as before: a log is sent only when the cause text changed, e.g.
                // stored A/c, detected A/d writes d and logs (A, d); detected A/c does nothing.
                if (prevEmulatorName == emulatorInfo.emulatorName) {
                    if (prevEmulatorCause != emulatorInfo.cause) {
                        Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                        //로그 전송
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(
                            prevEmulatorName,
                            emulatorInfo.cause
                        )
                    }
                } else {
                    // A different emulator name replaces both stored values and is logged like a
                    // first detection.
                    Property.INSTANCE.setValue("EmulatorDetector", emulatorInfo.emulatorName)
                    Property.INSTANCE.setValue("EmulatorCause", emulatorInfo.cause)
                    //로그 전송
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(
                        emulatorInfo.emulatorName,
                        emulatorInfo.cause
                    )
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The whitelist request is the first provisioning stage; onFinish is handed to the closure,
     * which decides when the next stage runs.
     */
    private fun requestGetWhitelistDomain(onFinish: () -> Unit) {
        LoggerImpl.i(AuthV4.TAG, "[initialize 1-1. provision/get-whitelist-domain \ud1b5\uc2e0]")

        //region [init 1. provision 단계] get white list domain
        AuthNetwork.ActiveUser.getWhiteListDomainByActiveUser(
            AuthImplRequestGetWhitelistDomainClosure(onFinish)
        )
        //endregion
    }

    /**
     * 약관 Url 과 약관 동의 여부를 요청한다.
     */
    internal fun requestGetAgreement(listener: GetAgreementListener) {
        // Requests the agreement URLs and consent status; the response reaches the given listener
        // through the closure.
        LoggerImpl.i(Auth.TAG, "[initialize 2. RequestGetAgreement]")

        AuthNetwork.ActiveUser
            .getAgreement()
            .request(AuthImplRequestGetAgreementClosure(listener))
    }

    /**
     * 약관 규정이 보여져야 하는 케이스의 전체 로직
     *
     * @param responseGetAgreementData getAgreement 응답 데이터
     */
    internal fun needAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        // The agreement-log marker is set to SENDING and flushed to storage before any UI is
        // started.
        Property.INSTANCE.setValue(
            AuthKeys.AGREEMENT_LOG_PROPERTY,
            AuthKeys.AGREEMENT_LOG_VALUE_SENDING
        )
        Property.INSTANCE.writeProperties()
        // The UI work is posted to the main looper, so this method returns before either screen is
        // launched.
        Handler(Looper.getMainLooper()).post {
            // The configuration flag chooses the older standalone dialog activity, fed version,
            // url and ex url as extras, over the V4-style agreement screen built by
            // processAgreementShowing.
            if (ConfigurationImpl.authV1Agreement) {
                LoggerImpl.d(Auth.TAG, "[needAgreementShowing] set auth v1 style agreement")
                val pIntent = Intent(
                    Configuration.getContext(),
                    UserAgreeDialog::class.java
                )
                pIntent.putExtra("agreement_version", responseGetAgreementData.agreement_version)
                pIntent.putExtra("url", responseGetAgreementData.agreement_url)
                pIntent.putExtra("agreement_ex_url", responseGetAgreementData.agreement_ex_url)
                Configuration.getContext()
                    .startActivityCatching(pIntent)
            } else {
                LoggerImpl.d(Auth.TAG, "[needAgreementShowing] set auth v4 style agreement")
                processAgreementShowing(responseGetAgreementData)
            }
        }
    }

    /**
     * 약관 동의가 필요할 경우 약관 화면을 노출합니다.
     * 노출할 약관이 없으면 약관 동의 없이 종료합니다.
     */
    private fun processAgreementShowing(responseGetAgreementData: GetAgreement.GetAgreementResponse) {
        // Builds one agreement entry from the response, keeps it only if it has something to show,
        // and either opens the agreement UI or finishes the agreement stage at once.
        LoggerImpl.i(Auth.TAG, "[processAgreementShowing]")

        //funnels: 유저가 노티스 팝업 약관 노출
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val targetAgreementJson = JSONObject()

        try {
            // Show is true only for agreement_show == 1; any other value, including 2, is treated
            // as not shown.
            targetAgreementJson.put("show", responseGetAgreementData.agreement_show == 1)
            targetAgreementJson.put("view_mode", "require")
            // typeTerms picks "terms"; otherwise the entry is an SMS agreement.
            val type = if (responseGetAgreementData.typeTerms) "terms" else "sms"
            targetAgreementJson.put("type", type)
            targetAgreementJson.put("scheme", responseGetAgreementData.agreement_scheme)
            targetAgreementJson.put("terms_id", "")
            // Version is stored as a string and read back with optInt below; org.json coerces
            // numeric strings, so "5" becomes 5, and an unparsable value gives the -1 default.
            targetAgreementJson.put("version", responseGetAgreementData.agreement_version.toString())
            targetAgreementJson.put("template", "")
            targetAgreementJson.put("url", responseGetAgreementData.agreement_url)
            targetAgreementJson.put("review_url", responseGetAgreementData.agreement_review_url)
        } catch (ex: Exception) {
            // A failed put only logs; the partly filled JSON is still read below, where missing
            // fields fall back to opt defaults.
            LoggerImpl.w("[processAgreementShowing] agreementJson put exception: $ex")
        }

        val agreements = arrayListOf<AuthV4Impl.Agreement>()
        val jsonObject = targetAgreementJson
        try {
            val show = jsonObject.optBoolean("show")
            // Defaults to OPTION and is replaced only when getViewMode recognises the string; this
            // method always writes "require".
            var viewModeString = AuthV4Impl.Agreement.ViewMode.OPTION
            val viewMode = AuthV4Impl.Agreement.ViewMode.getViewMode(jsonObject.optString("view_mode"))
            if (viewMode != null) {
                viewModeString = viewMode
            }

            val type = jsonObject.optString("type")
            // A blank type throws to the catch below, leaving the list empty, which ends in
            // onAgreementFinish without any screen.
            if (type.isNullOrBlank()) {
                throw Exception("invalid agreement type: $type")
            }

            val url = jsonObject.optString("url")
            val template = jsonObject.optString("group_code")
            val version = jsonObject.optInt("version", -1)
            val reviewUrl = jsonObject.optString("review_url")
            val scheme = jsonObject.optString("scheme")

            // Wraps the single entry with the response country and a null parameter map; the UI
            // result later fills parameter, which onAgreementUiResult reads.
            agreements.add(
                AuthV4Impl.Agreement(
                    "",
                    responseGetAgreementData.hive_country,
                    show,
                    viewModeString,
                    type,
                    url,
                    template,
                    version,
                    reviewUrl,
                    scheme,
                    null
                )
            )
        } catch (ex: Exception) {
            LoggerImpl.w("[processAgreementShowing] ResponseGetAgreementData agreement data exception: $ex")
        }
        // An entry is kept if it is shown and has a URL, or if it has a scheme at all: show=false
        // with only a URL is dropped, show=false with a scheme is kept.
        if (agreements.isNotEmpty()) {
            // url, scheme 정보가 온전히 있는 것만 추출
            arrayListOf<AuthV4Impl.Agreement>().also { arr ->
                agreements.forEach { ag ->
                    var isValid = false
                    val scheme = ag.scheme
                    val url = ag.url
                    if (ag.show && !url.isNullOrBlank()) {
                        isValid = true
                    }
                    // url 이 없고 scheme 만 있을 때도 scheme 동의 표출
                    if (!scheme.isNullOrBlank()) {
                        isValid = true
                    }
                    if (isValid) {
                        arr.add(ag)
                    }
                }

                // 1 개 이상이면 약관 동의 화면 노출
                if (arr.isNotEmpty()) {
                    // At least one usable entry opens the agreement UI on the most recent activity
                    // with the filtered list.
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        AuthImplProcessAgreementShowingClosure(arr)
                    )
                } else {
                    // 모두 url, scheme 정보가 없는 케이스는 약관 동의 없이 종료
                    onAgreementFinish()
                }
            }
        } else {
            // No entry could be built, so the agreement stage ends as if accepted.
            onAgreementFinish()
        }
    }

    /**
     * Handles the agreement UI result; only a one-element list is examined, and every path,
     * including null or larger lists, ends in onAgreementFinish.
     */
    internal fun onAgreementUiResult(agreementList: ArrayList<AuthV4Impl.Agreement>?) {
        // 현재는 약관 1개만 처리
        if (agreementList != null && agreementList.size == 1) {
            agreementList[0]?.let { agreement ->
                val parameterMap = agreement.parameter

                // Picks which consent the result carries: a non-empty "agreement" value wins over
                // "agreement_ex"; with neither, prefix is null and no state is written.
                val prefix = parameterMap?.let {
                    if (!TextUtils.isEmpty(it["agreement"])) return@let "agreement"
                    if (!TextUtils.isEmpty(it["agreement_ex"])) return@let "agreement_ex"
                    return@let null
                }

                // 기본 약관
                if (TextUtils.equals("agreement", prefix)) {
                    // Stores the accepted version, scheme, privacy state AGREE and the agreed-ever
                    // flag, then flushes, before any push parsing that might fail.
                    val version = agreement.version.toString()

                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, version)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, agreement.scheme)
                    // 기본 약관 동의
                    Property.INSTANCE.setValue(
                        AuthKeys.AGREEMENT_PRIVACY_STATE,
                        AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE
                    )
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                    Property.INSTANCE.writeProperties()

                    // 약관 데이터(Base64)의 item 에서 push 동의 정보를 읽어 반영
                    parameterMap?.get(prefix)?.let {
                        // The value is Base64 text of JSON whose "item" object may hold push and
                        // night_push flags; both default to false and are applied only when "push"
                        // exists, with true as the first argument where processAgreement passes
                        // false.
                        it.toByteArray()
                            .toBase64Decode()
                            ?.let { bytes ->
                                // 비정상적인 parameter 데이터로 인한 예외는 무시
                                try {
                                    val targetJson = String(bytes)
                                    JSONObject(targetJson).optJSONObject("item")?.let { jsonData ->
                                        if (jsonData.has("push")) {
                                            val isPushEnabled: Boolean = jsonData.optBoolean("push", false)
                                            val isPushNightTime: Boolean = jsonData.optBoolean("night_push", false)

                                            PushImpl.onAgreement(true, Push.RemotePush(isPushEnabled, isPushNightTime))
                                        }
                                    }
                                } catch (ex: Exception) {
                                }
                            }
                    }
                }
                // sms 약관
                else if (TextUtils.equals("agreement_ex", prefix) && parameterMap != null) {
                    val str = parameterMap[prefix]
                    var jsonObj: JSONObject? = null
                    try {
                        // SMS consent arrives URL-encoded Base64 JSON; any decode or parse failure
                        // leaves jsonObj null and falls through to the "null" state below.
                        val decoded = Base64.decode(URLDecoder.decode(str, "UTF-8"), Base64.CRLF)
                        jsonObj = JSONObject(String(decoded))
                    } catch (ex: Exception) {
                    }

                    // SMS 약관 동의 처리
                    if (jsonObj != null) {
                        // optInt returns 0 for a missing or non-numeric sms value, so such input
                        // stores "0"; only an integer other than 0 or 1 stores the string "null".
                        val sms = jsonObj.optInt("sms")
                        val state = if (sms == 1) "1" else if (sms == 0) "0" else "null"
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, state)
                        // The agreement's URL, not its scheme, is what is saved under the ex
                        // scheme key.
                        val url = agreement.url
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, url)
                    } else {
                        // 잘못된 형식의 agreement_ex 값이 전달될 경우, 상태값을 null 로 저장.
                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, "null")
                    }

                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_AGREED_EVER, "true")
                    Property.INSTANCE.writeProperties()
                }
            }
        }

        onAgreementFinish()
    }

    /**
     * Closes the agreement stage: sends the agreement-popup funnel log, then resumes
     * initialization through the internal after-agreement listener with success; if none was set,
     * the flow stops here.
     */
    private fun onAgreementFinish() {
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)
        getInternalAfterAgreementListener()?.let { listener ->
            listener.onFinish(USER_AGREE_SUCCESS, true)
        }
    }

    /**
     * Blanks agreement_url on the shared response object and reports SHOW with needToSave true;
     * with the URL blank, processAgreementShowing keeps the entry only if a scheme is present.
     */
    private fun needSMSShowing(
        recvGetAgreementData: GetAgreement.GetAgreementResponse,
        listener: ProcessAgreementListener
    ) {
        recvGetAgreementData.agreement_url = ""
        listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, recvGetAgreementData, true)
    }

    /**
     * Reads the stored per-country JSON, shaped like {"US":{"version":3,"vid":[...]}}, and returns
     * the version for the upper-cased country; -1 means nothing stored, no entry, or unreadable
     * data.
     */
    private fun getAgreementVersionWithCountry(countryCode: String?): Int {

        val value: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if (value != null) {
            try {
                val jsonObj = JSONObject(value)
                // The lookup uses the country code in uppercase, because
                // setAgreementCountryAndVersionInfo stores the keys in uppercase.
                val key = countryCode?.uppercase()
                if (jsonObj.has(key)) {
                    return jsonObj.getJSONObject(key).getInt("version")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return -1
    }

    /**
     * Adds or overwrites one country entry with the given version and an empty vid list, then
     * persists the whole object; returns false when building or storing throws.
     */
    private fun createAgreementCountryVersionInfo(
        jsonObject: JSONObject?,
        version: Int,
        countryCode: String
    ): Boolean {
        var dataJsonObject: JSONObject? = jsonObject

        try {
            if (dataJsonObject == null) {
                dataJsonObject = JSONObject()
            }

            val versionJsonObject = JSONObject().apply {
                put("version", version)
                put("vid", JSONArray())
            }

            dataJsonObject.put(countryCode, versionJsonObject)
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, dataJsonObject.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Only raises a country's stored version: stored US v2 with vids [a], called with 3, becomes
     * {version 3, vid []}; called with 2, nothing changes. Raising clears the vid list so each vid
     * is logged again under the new version.
     */
    private fun setAgreementCountryAndVersionInfo(countryCode: String, version: Int) {
        LoggerImpl.d(Auth.TAG, "setAgreementCountryAndVersionInfo")
        val value: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        // Keys are stored upper-case so that getAgreementVersionWithCountry and the vid helpers,
        // which also upper-case, find the same entry.
        val countryCodeWithUppercase = countryCode.uppercase()

        if (value != null) {
            try {
                val jsonObj = JSONObject(value)
                val versionJsonObject =
                    jsonObj.optJSONObject(countryCodeWithUppercase)

                // An existing entry is compared; an unknown country falls to the else branch and
                // gets a fresh entry.
                if (versionJsonObject != null) {
                    val savedVersion: Int = versionJsonObject.getInt("version")
                    if (version > savedVersion) {
                        versionJsonObject.remove("version")
                        versionJsonObject.put("version", version)
                        if (versionJsonObject.has("vid"))
                            versionJsonObject.remove("vid")
                        versionJsonObject.put("vid", JSONArray())
                        Property.INSTANCE.setValue(
                            AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                            jsonObj.toString()
                        )
                        Property.INSTANCE.writeProperties()
                    }
                } else {
                    // Stored JSON exists but has no entry for this country, so the entry is added
                    // to the parsed object and the whole object is written back.
                    val retVal =
                        createAgreementCountryVersionInfo(jsonObj, version, countryCodeWithUppercase)
                    LoggerImpl.d(
                        Auth.TAG,
                        "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(1) ${if (!retVal) "failed" else "success"}"
                    )
                }
            } catch (e: Exception) {
                // Unparsable stored JSON or a non-integer version lands here; the error is logged
                // and nothing is written.
                LoggerImpl.w(Auth.TAG, "setAgreementCountryAndVersionInfo, exception : $e")
                e.printStackTrace()
            }
        } else {
            // Nothing stored yet, so a new object is created holding only this country.
            val retVal =
                createAgreementCountryVersionInfo(null, version, countryCodeWithUppercase)
            LoggerImpl.d(
                Auth.TAG,
                "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(2) ${if (!retVal) "failed" else "success"}"
            )
        }
    }

    /**
     * Path for when no agreement screen is needed: optionally records the response version for the
     * current country, clears a HOLD log marker, then finishes through executeModules.
     */
    internal fun ignoreAgreementShowing(
        responseGetAgreementData: GetAgreement.GetAgreementResponse,
        needToSave: Boolean,
        listener: AfterAgreementListener
    ) {
        LoggerImpl.i(Auth.TAG, "ignoreAgreementShowing")
        if (needToSave) {
            val hiveCountry = ConfigurationImpl.hiveCountry
            setAgreementCountryAndVersionInfo(hiveCountry, responseGetAgreementData.agreement_version)
        }

        // A HOLD marker left by an earlier get_agreement error is reset to an empty string once a
        // valid response lets the screen be skipped.
        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY) == AuthKeys.AGREEMENT_LOG_VALUE_HOLD) {
            LoggerImpl.i(Auth.TAG, "ignoreAgreementShowing, reset agreement log")
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
            Property.INSTANCE.writeProperties()
        }
        executeModules(listener)
    }

    /**
     * Promotes the privacy state to COMPLETED unless it is HOLD (an absent or AGREE value also
     * becomes COMPLETED), then continues initialization with success.
     */
    private fun executeModules(listener: AfterAgreementListener) {
        LoggerImpl.i(Auth.TAG, "executeModules")
        if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE) != AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD) {
            LoggerImpl.i(Auth.TAG, "executeModules, set agreement privacy : completed")
            Property.INSTANCE.setValue(
                AuthKeys.AGREEMENT_PRIVACY_STATE,
                AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED
            )
            Property.INSTANCE.writeProperties()
        }

        listener.onFinish(USER_AGREE_SUCCESS, true)
    }

    /**
     * On a get_agreement error, marks privacy and log states HOLD unless already COMPLETED, then
     * calls executeModules, which leaves HOLD untouched; initialization still continues with
     * success, e.g. absent state becomes HOLD, COMPLETED stays COMPLETED.
     */
    internal fun processGetAgreementResponseError(listener: AfterAgreementListener) {
        LoggerImpl.i(Auth.TAG, "processGetAgreementResponseError")
        val agreementPrivacyState: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)
        val agreementLogState: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)
        if (agreementPrivacyState != AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
            LoggerImpl.i(Auth.TAG, "processGetAgreementResponseError, set agreement privacy : hold")
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_HOLD)
            Property.INSTANCE.writeProperties()
        }
        if (agreementLogState != AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED) {
            LoggerImpl.i(Auth.TAG, "processGetAgreementResponseError, set agreement log : hold")
            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_HOLD)
            Property.INSTANCE.writeProperties()
        }

        executeModules(listener)
    }

    /**
     * Decides the agreement outcome from errno, the show flags, the stored privacy state and the
     * per-country stored version, and reports one of the three PROCESS_AGREEMENT codes with the
     * response and a needToSave flag.
     */
    internal fun processAgreement(
        responseGetAgreementData: GetAgreement.GetAgreementResponse,
        listener: ProcessAgreementListener
    ) {
        LoggerImpl.i(Auth.TAG, "[initialize 3. processAgreement]")
        agreementShowValue = responseGetAgreementData.agreement_show
        val agreeState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
        val smsState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)
        val agreedEver = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_AGREED_EVER)
        val isAgreeWorking = agreeState != null && agreeState.isNotBlank()
        val isSmsWorking = smsState != null && smsState.isNotBlank()
        val isAgreedOnce = agreedEver != null && agreedEver.toBoolean()

        if (responseGetAgreementData.errno == 0) {
            // Case 2: neither the agreement nor the SMS agreement is to be shown; only the push
            // preferences carried in the scheme are applied.
            if (responseGetAgreementData.agreement_show == 0 && responseGetAgreementData.agreement_ex_show == 0) {
                LoggerImpl.i(Auth.TAG, "processAgreement, case 2")

                // scheme 의 agreement 데이터에서 push 동의 정보를 읽어 반영
                try {
                    // The scheme is a URI whose "agreement" query parameter holds Base64 JSON with
                    // an "item" object; a missing parameter or failed decode throws to the catch
                    // below.
                    if (responseGetAgreementData.agreement_scheme.isNullOrBlank()) {
                        // scheme 정보가 없는 경우 적용하지 않음
                    } else {
                        val parameter: String? =
                            Uri.parse(responseGetAgreementData.agreement_scheme)
                                .getQueryParameter("agreement")
                        // agreement data parameter 정보가 없는 경우 exception 처리
                        if (parameter == null) {
                            throw Exception("agreement is null")
                        }

                        // Base64 decoding
                        val decodedValue =
                            parameter.toByteArray()
                                .toBase64Decode() ?: throw Exception("agreement is null")

                        val parametersJson = String(decodedValue)
                        val jsonData = JSONObject(parametersJson).optJSONObject("item")

                        jsonData?.let { itemJson ->
                            if (itemJson.has("push")) {
                                // Push values default to false when the item has "push" but not
                                // the other key; an item without "push" changes nothing.
                                val isPushEnabled: Boolean = itemJson.optBoolean("push", false)
                                val isPushNightTime: Boolean =
                                    itemJson.optBoolean("night_push", false)

                                // push 값 업데이트
                                PushImpl.onAgreement(
                                    false,
                                    Push.RemotePush(isPushEnabled, isPushNightTime)
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Parse failures only log; the decision below does not depend on the scheme.
                    LoggerImpl.w(Auth.TAG, "[initialize 3. processAgreement] agreement_scheme parsing failed. - $e")
                }
                // Zeroed so that an ignore path with needToSave true stores version 0 for a
                // country with no entry and leaves a higher stored version alone.
                responseGetAgreementData.agreement_version = 0

                if (responseGetAgreementData.agreement_ex_show == 1 && !responseGetAgreementData.agreement_ex_url
                        .isBlank()
                ) {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 2-1")
                    needSMSShowing(responseGetAgreementData, listener)
                } else {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 2-2 (IGNORE SHOW AGREE)")
                    listener.onFinish(
                        PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT,
                        responseGetAgreementData,
                        true
                    )
                }
            } else {
                // Case 1: something is to be shown, so the stored state decides.
                LoggerImpl.i(Auth.TAG, "processAgreement, case 1")
                // The user completed agreement before; the server version is compared with the one
                // stored for the current country.
                if (isCheckedAgreement()) {
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1")
                    val hiveCountry = ConfigurationImpl.hiveCountry
                    val versionInProperty = getAgreementVersionWithCountry(hiveCountry)
                    if (versionInProperty != -1) {
                        // Newer server version, e.g. server 5 and stored 4: show again and
                        // remember 5 for onInitializeSuccess; with server 4 and stored 4 only the
                        // SMS agreement can still be shown.
                        if (responseGetAgreementData.agreement_version > versionInProperty) {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-1")
                            checkedAgreementVersion = responseGetAgreementData.agreement_version
                            listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, responseGetAgreementData, false)
                        } else {
                            // SMS agreement requested with a non-blank URL: show it through
                            // needSMSShowing.
                            if (responseGetAgreementData.agreement_ex_show == 1 &&
                                !responseGetAgreementData.agreement_ex_url.isBlank()
                            ) {
                                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-1")
                                needSMSShowing(responseGetAgreementData, listener)
                            } else {
                                // Nothing newer to show; needToSave is false because the stored
                                // version is already current.
                                LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-1-2-2")
                                listener.onFinish(
                                    PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT,
                                    responseGetAgreementData,
                                    false
                                )
                            }
                        }
                    } else {
                        // 저장된 국가별 약관 버전이 없는 경우
                        if (responseGetAgreementData.agreement_ex_show == 1 &&
                                !responseGetAgreementData.agreement_ex_url.isBlank()
                        ) {
                            // Completed before but no version stored for this country: only an SMS
                            // agreement can be shown here.
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-1")
                            needSMSShowing(responseGetAgreementData, listener)
                        } else {
                            LoggerImpl.i(Auth.TAG, "processAgreement, case 1-1-2-2")
                            // The log marker is cleared in memory without writeProperties here;
                            // ignoreAgreementShowing then saves the version for this country
                            // because needToSave is true.
                            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                            listener.onFinish(
                                PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT,
                                responseGetAgreementData,
                                true
                            )
                        }
                    }
                } else {
                    // Case 1-2: never completed, so the screen is shown and its version remembered
                    // for onInitializeSuccess.
                    LoggerImpl.i(Auth.TAG, "processAgreement, case 1-2")
                    checkedAgreementVersion = responseGetAgreementData.agreement_version
                    listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, responseGetAgreementData, false)
                }
            }
        } else {
            // Any non-zero errno ends here, regardless of the show flags.
            LoggerImpl.i(Auth.TAG, "processAgreement, error (get_agreement response)")
            listener.onFinish(PROCESS_AGREEMENT_RESPONSE_ERROR, responseGetAgreementData, false)
        }
    }

    /**
     * 약관 동의 화면이 종료된 후 초기화 흐름이 진행됩니다.
     */
    fun onAgreementUIFinish(
        isAgreementSuccess: Boolean,
        listener: AgreementUIFinishListener?
    ) {
        // Runs after the agreement screen; the funnel log and the user-agree listener both fire
        // before the outcome is checked.
        LoggerImpl.i(Auth.TAG, "[initialize 4. onAgreementUIFinish]")

        //funnels: 유저가 노티스 팝업 약관 동의 클릭
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        // The user-agree listener always receives USER_AGREE_SUCCESS here, whatever
        // isAgreementSuccess is.
        getUserAgreeListener()?.onUserAgreeResult(USER_AGREE_SUCCESS)

        // Only when exit events are enabled does a declined agreement end initialization,
        // resetting in-memory login state and reporting -17 AuthAgreementFail_DoExit on the main
        // thread; otherwise the flow continues through AuthVerifier whatever the user chose.
        if (ConfigurationImpl.exitEventEnabled && !isAgreementSuccess) {
            memoryReset()
            onInitializeFail(ResultAPI(-17, ResultAPI.Code.AuthAgreementFail_DoExit, ""))
            return
        } else {
            AuthVerifier.verifier(AuthImplOnAgreementUIFinishClosure(listener))
        }
    }

    /**
     * Promotion is an optional module; when it is not registered the safe cast yields null and the
     * request is skipped.
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(Auth.TAG, "[initialize 5-1. request promotion download info, CPI]")
        (HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion)?.requestDownloadInfo(
            "v1"
        )
    }

    /**
     * Enters stage 6 with the PGS flag false and no player data, so the PGS branch of
     * processLoginType is not taken from here.
     */
    internal fun pgsLoginProc() {
        LoggerImpl.i(Auth.TAG, "[initialize 5-2. pgsLoginProc]")

        processLoginType(false, null, null)
    }


    /**
     * 초기화 이후
     * 계정 정보의 존재 유무에 따라 자동, 계정, 게스트 로그인을 구분하여 처리한다.
     *
     * @param isPGSLogin PGS 로그인인 경우 true
     */
    private fun processLoginType(
        isPGSLogin: Boolean, playerId: String?,
        playerName: String?,
    ) {
        // Picks the login type from storage: any stored session (account preferred) gives AUTO;
        // else a PGS login gives AUTO; else IS_AUTHORIZED "true" gives ACCOUNT; else GUEST, which
        // needs a preLogin request before initialization can finish.
        LoggerImpl.i(Auth.TAG, "[initialize 6. processLoginType]")

        // A missing flag reads as "false"; toBoolean accepts "true" in any letter case and treats
        // everything else as false.
        val isEverLogin = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        // 로그인 방식 선택, 계정 로그인(auto, account), 게스트 로그인(guest)
        var loginType = Auth.LoginType.GUEST
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val vid = if ((accountVid.isNullOrBlank()).not() || (guestVid.isNullOrBlank()).not()) {
            if (accountVid.isNullOrBlank().not()) {
                accountVid
            } else {
                guestVid
            }
        } else {
            null
        }

        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        // Account session wins over guest session; blank values count as absent, so a guest
        // session alone is enough for AUTO.
        val session = if ((accountSession.isNullOrBlank()).not() || (guestSession.isNullOrBlank()).not()) {
            if (accountSession.isNullOrBlank().not()) {
                accountSession
            } else {
                guestSession
            }
        } else {
            null
        }

        //Auto :   session 값이 있는 경우
        //Account: session 값이 없고 계정 로그인 이력이 있는 경우
        //Guest:   session 값이 없고 계정 로그인 이력이 없는 경우
        if (!session.isNullOrBlank()) {
            loginType = Auth.LoginType.AUTO
        } else {
            if (isPGSLogin) {
                loginType = Auth.LoginType.AUTO
            } else {
                // account
                if (isEverLogin) {
                    loginType = Auth.LoginType.ACCOUNT
                }
            }
        }

        // Guest users go to the server first; the closure carries everything needed to build the
        // init result when preLogin answers.
        if (loginType === Auth.LoginType.GUEST) {
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")
            //guest user - preLogin
            AuthNetwork.LoginCenter.preLogin()
                .request(AuthImplProcessLoginTypeClosure(isEverLogin, did, isPGSLogin, playerName, playerId))
        } else {
            // login availables : auto, account
            val cAuthInitResult = Auth.AuthInitResult(
                isEverLogin, loginType, did,
                isPGSLogin, playerName, playerId
            )
            // Auto and account users finish initialization at once without another request.
            onInitializeSuccess(cAuthInitResult)
        }
    }

    /**
     * Same decision as processLoginType, but the result goes to a PreLoginListener as JSON instead
     * of finishing initialization, so no init state is changed here.
     */
    fun processLoginTypeForV1(
        isPGSLogin: Boolean,
        playerId: String?,
        playerName: String?,
        listener: PreLoginListener
    ) {
        LoggerImpl.i(Auth.TAG, "[initialize 6. processLoginType]")

        val isEverLogin = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        var loginType = Auth.LoginType.GUEST
        val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val accountVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val vid = if (accountVid.isNullOrBlank().not()) {
            accountVid
        } else if (guestVid.isNullOrBlank().not()) {
            guestVid
        } else {
            null
        }

        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val accountSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        val session = if (accountSession.isNullOrBlank().not()) {
            accountSession
        } else if (guestSession.isNullOrBlank().not()) {
            guestSession
        } else {
            null
        }

        // Order matters: a stored session beats the PGS flag, which beats login history; all three
        // failing leaves GUEST.
        if (!session.isNullOrBlank()) {
            loginType = Auth.LoginType.AUTO
        } else if (isPGSLogin) {
            loginType = Auth.LoginType.AUTO
        } else if (isEverLogin) {
            loginType = Auth.LoginType.ACCOUNT
        }

        if (loginType === Auth.LoginType.GUEST) {
            LoggerImpl.i(Auth.TAG, "[processLoginType] request LoginCenter - preLogin")
            // Both stored sessions are handed to the closure so the guest preLogin result can be
            // reported with them.
            AuthNetwork.LoginCenter.preLogin()
                .request(AuthImplProcessLoginTypeForV1Closure(listener, isEverLogin, guestSession, accountSession))
        } else {
            val jsonData = JSONObject()
            try {
                // org.json's put with a null value removes the key, so a missing vid or session is
                // simply absent from the JSON rather than present as null.
                jsonData.put("vid", vid)
                jsonData.put("uid", "")
                jsonData.put("platform", "")
                jsonData.put("loginType", loginType.value)
                jsonData.put("guestSession", guestSession)
                jsonData.put("authSession", accountSession)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The non-guest path always reports code 0 with the built JSON, on the calling thread.
            listener.onPreLoginFinish(ResultAPI(0, ResultAPI.Code.Success, ""), jsonData)
        }
    }

    /**
     * Hive Login (V4 Login)
     *
     * @param loginType 선호하는 로그인 타입 (AUTO, ACCOUNT, GUEST 로그인)
     * @param listener  로그인 성공 및 실패 결과를 받는 콜백
     */
    override fun login(loginType: Auth.LoginType?, listener: Auth.AuthLoginListener?) {
        // Checks run in order: null listener (log only, no callback), not initialized (-7), login
        // already running (-3), null type (-1); only then is the in-progress flag set.
        val callbackType = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[Login] AuthLoginListener is null")
        } else if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[Login] need initialize first")
            onLoginFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[Login] need initialize first"),
                loginType,
                null,
                null,
                callbackType,
                listener
            )
        } else {
            if (isLoginInProgress) {
                val errorMsg = "[Login] login is already in progress"
                LoggerImpl.w(Auth.TAG, errorMsg)
                onLoginFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMsg),
                    loginType,
                    null,
                    null,
                    callbackType,
                    listener
                )
            } else {
                if (loginType == null) {
                    val errorMsg = "[Login] invalid loginType param (null)"
                    LoggerImpl.w(Auth.TAG, errorMsg)
                    onLoginFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, errorMsg),
                        loginType,
                        null,
                        null,
                        callbackType,
                        listener
                    )
                } else {
                    // Set before the type branches; each error branch below clears it before
                    // reporting, while branches that start a request leave it set.
                    isLoginInProgress = true
                    val guest_vid_val = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                    val vid_type = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                    val hive_session_val = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
                    val account_session_val = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

                    when (loginType) {
                        Auth.LoginType.GUEST -> {
                            // GUEST is refused once a guest vid exists, e.g. a second guest login
                            // attempt must use AUTO or ACCOUNT.
                            if (!guest_vid_val.isNullOrBlank()) {
                                val errorMsg =
                                    "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                                LoggerImpl.w(Auth.TAG, errorMsg)
                                isLoginInProgress = false
                                onLoginFinish(
                                    ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, errorMsg),
                                    loginType,
                                    null,
                                    null,
                                    callbackType,
                                    listener
                                )
                            } else {
                                internalGuestLogin(callbackType, listener)
                            }
                        }
                        Auth.LoginType.ACCOUNT -> {
                            // ACCOUNT always goes to the web login UI, whatever is stored.
                            internalAccountLogin(callbackType, listener)
                        }
                        Auth.LoginType.AUTO -> {
                            // Auto: session 값이 있는 경우
                            if (hive_session_val.isNullOrBlank() && account_session_val.isNullOrBlank()) {
                                val errorMsg = "[Login] invalid loginType param (AUTO). " +
                                        "not found session key. Please use the GUEST or ACCOUNT login type."
                                LoggerImpl.w(Auth.TAG, errorMsg)
                                isLoginInProgress = false
                                onLoginFinish(
                                    ResultAPI(-1, ResultAPI.Code.AuthInvalidParamSessionKey, errorMsg),
                                    loginType,
                                    null,
                                    null,
                                    callbackType,
                                    listener
                                )
                                // Returns from login entirely; the when would otherwise fall
                                // through to the vid check below.
                                return
                            }

                            if (!guest_vid_val.isNullOrBlank()) {
                                internalGuestLogin(callbackType, listener)
                            } else {
                                internalAccountLogin(callbackType, listener)
                            }
                        }
                        // SELECT is only reachable through showLoginSelection and bindLogin, so
                        // login refuses it here.
                        Auth.LoginType.SELECT -> {
                            val errorMsg = "[Login] invalid loginType param $loginType"
                            LoggerImpl.w(Auth.TAG, errorMsg)
                            isLoginInProgress = false
                            onLoginFinish(
                                ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, errorMsg),
                                loginType,
                                null,
                                null,
                                callbackType,
                                listener
                            )
                        }
                        else -> {
                            // Catches any other enum value the type may gain.
                            val errorMsg = "[Login] invalid loginType param $loginType"
                            LoggerImpl.w(Auth.TAG, errorMsg)
                            isLoginInProgress = false
                            onLoginFinish(
                                ResultAPI(-1, ResultAPI.Code.AuthInvalidParamLoginType, errorMsg),
                                loginType,
                                null,
                                null,
                                callbackType,
                                listener
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Guest login is a single network call; the closure receives the API name so the result can be
     * logged against the caller.
     */
    private fun internalGuestLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        LoggerImpl.i(Auth.TAG, "[Login] [internalGuestLogin]")
        AuthNetwork.LoginCenter
            .guestLogin()
            .request(AuthImplInternalGuestLoginClosure(fApiName, listener))
    }

    /**
     * 웹으로 처리되는 계정 로그인 요청
     *
     * @param fApiName 로그인을 시작하는 Api 의 이름
     */
    private fun internalAccountLogin(fApiName: String, listener: Auth.AuthLoginListener) {
        // Launches the web login UI; the keyboard-resize extra is always set, and the
        // clear-background extra only when authDialogClear is false and no account session is
        // stored, e.g. first-time login gets the clear background, a re-login with a stored
        // session does not.
        LoggerImpl.i(Auth.TAG, "[Login] [internalAccountLogin]")

        val parameter = Intent()
        parameter.putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
        if (!SocialHiveImpl.authDialogClear) {
            if (accountSessionKey.isNullOrBlank()) {
                parameter.putExtra("hive_ui_clear_background", true)
            }
        }

        // The same Intent is passed to the closure so the UI can read the extras set above.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            parameter,
            AuthImplInternalAccountLoginClosure(fApiName, listener, parameter)
        )
    }

    /**
     * Shallow copy: nested JSONObject or JSONArray values and JSONObject.NULL are stored as they
     * are; toMap returns a read-only copy of the collected map.
     */
    fun convertJsonToMap(jsonData: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        jsonData.keys().forEach {
            val value = jsonData.opt(it)
            map[it] = value
        }
        return map.toMap()
    }

    //region V4 Log In
    /**
     * 계정 선택 로그인 UI 노출 가능 여부 체크
     *
     * @return guest vid, guest session, uid, uid session token 이 모두 있으면 true
     */
    fun selectionSessionCheck(): Boolean {
        // Selection is possible only when guest vid, guest session, uid and uid session token are
        // all non-blank; one empty value makes it false.
        val guest_vid_val = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val hive_session_val = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid_val = Property.INSTANCE.getValue(SocialKeys.UID)
        val uid_session_val = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
        if (!guest_vid_val.isNullOrBlank() &&
            !hive_session_val.isNullOrBlank() &&
            !uid_val.isNullOrBlank() &&
            !uid_session_val.isNullOrBlank()
        ) {
            return true
        }
        return false
    }

    /**
     * 계정 선택 로그인 화면을 노출합니다.
     *
     * @param currentVidData 현재 vid 정보
     * @param usedVidData    이전에 연결된 적이 있는 vid 정보
     * @param listener       로그인 결과를 받는 콜백
     */
    fun showLoginSelection(
        currentVidData: Map<String, Any?>?,
        usedVidData: Map<String, Any?>?,
        listener: Auth.AuthLoginListener?
    ) {
        // Same guard order as login, then the select URL, vid maps and stored sessions are
        // validated; every error is reported as LoginType.ACCOUNT.
        val callbackType = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[selectLogin] AuthLoginListener is null")
        } else if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[selectLogin] need initialize first")
            onLoginFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[selectLogin] need initialize first"),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                callbackType,
                listener
            )
        } else {
            // 로그인 중복 처리
            if (isLoginInProgress) {
                // Refuses while any login is already running; this branch leaves the flag
                // untouched.
                val errorMsg = "[selectLogin] login is already in progress"
                LoggerImpl.w(Auth.TAG, errorMsg)
                onLoginFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMsg),
                    Auth.LoginType.ACCOUNT,
                    null,
                    null,
                    callbackType,
                    listener
                )
            } else {
                // validation for select url
                if (recentSelectAccountUrl.isNullOrBlank()) {
                    // The select URL is set by an earlier login; without it the selection screen
                    // has nothing to open.
                    val errorMsg =
                        "[selectLogin] select web url is empty. Please try login first"
                    LoggerImpl.w(Auth.TAG, errorMsg)
                    onLoginFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, errorMsg),
                        Auth.LoginType.ACCOUNT,
                        null,
                        null,
                        callbackType,
                        listener
                    )
                } else {
                    // validation for vid data
                    if (currentVidData == null || usedVidData == null) {
                        // Both vid maps must be present, even when empty.
                        val errorMsg = "[selectLogin] invalid vid data (null)"
                        LoggerImpl.w(Auth.TAG, errorMsg)
                        onLoginFinish(
                            ResultAPI(-1, ResultAPI.Code.AuthInvalidParamVID, errorMsg),
                            Auth.LoginType.ACCOUNT,
                            null,
                            null,
                            callbackType,
                            listener
                        )
                    } else {
                        // validation for session
                        val guest_vid_val = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                        val vid_type = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
                        val hive_session_val = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
                        val uid_val: String? = Property.INSTANCE.getValue(SocialKeys.UID)
                        val uid_session_val = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)
                        if (guest_vid_val.isNullOrBlank() ||
                            hive_session_val.isNullOrBlank() ||
                            uid_val.isNullOrBlank() ||
                            uid_session_val.isNullOrBlank()
                        ) {
                            // token invalid
                            val errorMsg =
                                "[selectLogin] invalid account session"
                            // Any missing guest or uid credential is reported as -9
                            // AuthInvalidAccountSession.
                            LoggerImpl.w(Auth.TAG, errorMsg)
                            onLoginFinish(
                                ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, errorMsg),
                                Auth.LoginType.ACCOUNT,
                                null,
                                null,
                                callbackType,
                                listener
                            )
                        } else {
                            // 현재 계정의 프로필 정보 요청
                            isLoginInProgress = true
                            // The flag is set only after every check passes; the profile request
                            // then continues the selection flow with both vid maps.
                            SocialHiveImpl.getMyProfile(
                                AuthImplShowLoginSelectionClosure(
                                    currentVidData,
                                    usedVidData,
                                    callbackType,
                                    listener
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 유저가 선택한 vid 로 업데이트를 요청한다.
     *
     * @param selectedVid 선택된 vid
     */
    fun bindLogin(selectedVid: String, listener: Auth.AuthLoginListener?) {
        // Validates like showLoginSelection but does not set isLoginInProgress itself before
        // handing off to requestUpdate.
        val callbackType = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$callbackType] AuthLoginListener is null")
        } else if (!isInitialize) {
            val errorMsg = "[$callbackType] need initialize first"
            LoggerImpl.w(Auth.TAG, errorMsg)
            onLoginFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, errorMsg),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                callbackType,
                listener
            )
        } else {
            // 로그인 중복 처리
            if (isLoginInProgress) {
                val errorMsg = "[$callbackType] login is already in progress"
                LoggerImpl.w(Auth.TAG, errorMsg)
                onLoginFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMsg),
                    Auth.LoginType.ACCOUNT,
                    null,
                    null,
                    callbackType,
                    listener
                )
            } else {
                // validation for select url
                if (recentSelectAccountUrl.isNullOrBlank()) {
                    val errorMsg =
                        "[$callbackType] select web url is empty. Please try login first"
                    LoggerImpl.w(Auth.TAG, errorMsg)
                    onLoginFinish(
                        ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedAccountURL, errorMsg),
                        Auth.LoginType.ACCOUNT,
                        null,
                        null,
                        callbackType,
                        listener
                    )
                } else {
                    // A blank selected vid is refused with -1 AuthInvalidSelectedVID.
                    if (selectedVid.isBlank()) {
                        val errorMsg =
                            "[$callbackType] selected vid is empty or null."
                        LoggerImpl.w(Auth.TAG, errorMsg)
                        onLoginFinish(
                            ResultAPI(-1, ResultAPI.Code.AuthInvalidSelectedVID, errorMsg),
                            Auth.LoginType.ACCOUNT,
                            null,
                            null,
                            callbackType,
                            listener
                        )
                    } else {
                        requestUpdate(selectedVid, listener, callbackType)
                    }
                }
            }
        }
    }

    /**
     * Proceeds only when the current login type is SELECT, otherwise reports -9 as an ACCOUNT
     * login; a null listener only logs.
     */
    fun requestUpdate(select: String, listener: Auth.AuthLoginListener?, fApiName: String) {
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[$fApiName] AuthLoginListener is null")
        } else {
            // validate for login type
            if (loginType !== Auth.LoginType.SELECT) {
                val errorMsg =
                    "[$fApiName] LoginType is not SELECT. current is $loginType"
                LoggerImpl.w(Auth.TAG, errorMsg)
                onLoginFinish(
                    ResultAPI(-9, ResultAPI.Code.AuthInvalidParamLoginType, errorMsg),
                    Auth.LoginType.ACCOUNT,
                    null,
                    null,
                    fApiName,
                    listener
                )
            } else {
                AuthNetwork.LoginCenter
                    .update(select)
                    .request(AuthImplRequestUpdateClosure(fApiName, listener))
            }
        }
    }
    //endregion

    //region Log Out
    /**
     * Log Out (V4 Login & V1 Login)
     *
     * @param listener 로그 아웃 결과를 받는 콜백
     */
    fun logout(listener: Auth.AuthLogoutListener?) {
        // Guarded like login; a logout while a login is running is refused with -3 rather than
        // cancelling it.
        LoggerImpl.i(Auth.TAG, "[logout]")
        val callbackType = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[logout] AuthLogoutListener is null")
        } else if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[logout] need initialize first")
            onLogoutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[logout] need initialize first"),
                callbackType,
                listener
            )
        } else {
            // 로그인 중복 처리
            if (isLoginInProgress) {
                val errorMsg = "[logout] login is already in progress"
                LoggerImpl.w(Auth.TAG, errorMsg)
                onLogoutFinish(
                    ResultAPI(-3, ResultAPI.Code.AuthInProgressLoginLogout, errorMsg),
                    callbackType,
                    listener
                )
            } else {
                AuthNetwork.LoginCenter
                    .logout()
                    .request(AuthImplLogoutClosure(callbackType, listener))
            }
        }
    }

    /**
     * 하이브 회원탈퇴 후 로컬 계정 정보를 정리하고 로그아웃 결과를 전달한다.
     *
     * @param listener 로그 아웃 결과를 받는 콜백
     */
    fun logoutForHiveUserExit(listener: Auth.AuthLogoutListener) {
        // Purely local: stored vids, sessions and social tokens are blanked and IS_AUTHORIZED
        // removed, so the next initialization reads "false" and picks GUEST; no network call is
        // made and the result is always success.
        LoggerImpl.i(Auth.TAG, "[logoutForHiveUserExit]")

        val callbackType = LoggerImpl.getCallMethodName(2)

        // Only loginType is cleared in memory; currentAccount is not touched here, while
        // onLogoutFinish signs out of HiveLifecycle.
        loginType = null

        // Keys are set to empty strings rather than removed; the isNullOrBlank checks elsewhere
        // treat "" as absent.
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")

        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")
        Property.INSTANCE.removeValue(AuthKeys.IS_AUTHORIZED)
        Property.INSTANCE.writeProperties()

        onLogoutFinish(
            ResultAPI(
                0,
                ResultAPI.Code.Success,
                "[logoutForHiveUserExit] success"
            ), callbackType, listener
        )
    }

    /**
     * Sign Out
     *
     * @param listener 로그 아웃 결과를 받는 콜백
     */
    fun signOut(listener: Auth.AuthLogoutListener?) {
        // Like logout, plus a refusal in emergency mode, where the account was built locally
        // rather than by the server.
        LoggerImpl.i(Auth.TAG, "[signOut]")

        val callbackType = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[signOut] AuthLogoutListener is null")
        } else if (!isInitialize) {
            val msg = "[signOut] need initialize first"
            LoggerImpl.w(Auth.TAG, msg)

            onLogoutFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthNotInitialized,
                    msg
                ), callbackType, listener
            )
        } else {
            // 로그인 중복 처리
            if (isLoginInProgress) {
                val errorMsg = "[signOut] login is already in progress"
                LoggerImpl.w(Auth.TAG, errorMsg)

                onLogoutFinish(
                    ResultAPI(
                        -3,
                        ResultAPI.Code.AuthInProgressLoginLogout,
                        errorMsg
                    ), callbackType, listener
                )
            } else if (isEmergencyMode) {
                val errorMsg = "[signOut] Not supported in emergencyMode"
                LoggerImpl.w(Auth.TAG, errorMsg)

                onLogoutFinish(
                    ResultAPI(
                        -2,
                        ResultAPI.Code.AuthInvalidUser,
                        errorMsg
                    ), callbackType, listener
                )
            } else {
                AuthNetwork.LoginCenter
                    .signOut()
                    .request(AuthImplSignOutClosure(callbackType, listener))
            }
        }
    }
    //endregion

    //region Submit A Terms
    /**
     * 저장된 약관 리뷰 url 로 약관을 보여준다.
     *
     * @param listener AuthShowTermsListener
     */
    fun showTerms(listener: Auth.AuthShowTermsListener?) {
        // Uses the review URL saved in storage; an absent value becomes "" in the overload below.
        val url: String? = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL)
        showTerms(url, listener)
    }

    /**
     * A null listener only logs, a second call while terms are showing gets -3, and the
     * in-progress flag is set before the UI launches.
     */
    fun showTerms(url: String?, listener: Auth.AuthShowTermsListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showTerms] AuthShowTermsListener is null")
        } else {
            if (!isInitialize) {
                LoggerImpl.w(Auth.TAG, "[showTerms] need initialize first")
                val errorMsg = ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "[showTerms] need initialize first")
                LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$errorMsg")
                listener.onAuthShowTerms(errorMsg)
            } else {
                // 중복 실행 방지
                if (isInProgressTerms) {
                    val errorMsg = "[showTerms] is in progress."
                    LoggerImpl.w(Auth.TAG, errorMsg)
                    listener.onAuthShowTerms(ResultAPI(-3, ResultAPI.Code.AuthCanceled, errorMsg))
                } else {
                    isInProgressTerms = true
                    var reviewUrl = url

                    // Null and empty URLs are both passed on as "".
                    if (url.isNullOrEmpty()) {
                        reviewUrl = ""
                    }

                    LoggerImpl.d(Auth.TAG, "[showTerms] reviewUrl: $reviewUrl")
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        AuthImplShowTermsClosure(reviewUrl, listener, apiName)
                    )
                }
            }
        }
    } //endregion

    //region Adult Confirm
    /**
     * 성인 확인 창을 띄운다.
     *
     * @param listener Adult Confirm 결과를 받는 콜백
     */
    fun showAdultConfirm(listener: Auth.AuthAdultConfirmListener?) {
        // No in-progress guard: each call launches a new screen with a clear background and
        // keyboard resize.
        val apiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(Auth.TAG, "[showAdultConfirm] AuthAdultConfirmListener is null")
        } else if (!isInitialize) {
            LoggerImpl.w(Auth.TAG, "[showAdultConfirm] need initialize first")
            val errorMsg = ResultAPI(
                -7,
                ResultAPI.Code.AuthNotInitialized,
                "[showAdultConfirm] need initialize first"
            )
            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, "$errorMsg")
            listener.onAuthAdultConfirm(errorMsg)
        } else {
            val parameter = Intent()
            parameter.putExtra("hive_ui_clear_background", true)
            parameter.putExtra("hive_ui_activity_window_resize_on_keyboard", true)
            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                parameter,
                AuthImplShowAdultConfirmClosure(apiName, listener)
            )
        }
    }
    //endregion

    //region Notice
    /**
     * 점검 상태를 확인한다.
     *
     * @param isShow                  점검 팝업 노출 여부
     * @param authMaintenanceListener 점검 상태에 대한 결과를 받는 콜백
     */
    fun checkMaintenance(isShow: Boolean, authMaintenanceListener: Auth.AuthMaintenanceListener) {
        // No initialization check; the notice request runs at any time and the closure decides
        // whether to show a popup from isShow.
        LoggerImpl.i(Auth.TAG, "checkMaintenance")

        val apiName = LoggerImpl.getCallMethodName(2)

        AuthNetwork.ActiveUser
            .getNotice(AuthImplCheckMaintenanceClosure(isShow, apiName, authMaintenanceListener))
    }
    //endregion

    /**
     * 긴급 처치 ( V1 Login )
     */
    fun setEmergencyMode(): Boolean {
        // 단말 vid, session_key 를 조회하여 설정한다.
        val android_id = Property.INSTANCE.getValue(AuthKeys.DID)

        // Builds a local account from stored values without the server: account values win over
        // guest values, chosen separately for vid and session.
        var guest_vid_val = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        var guest_session_val = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val account_vid_val = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val account_session_val = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        //Account vid, session 우선
        guest_vid_val = if (account_vid_val.isNullOrBlank() && guest_vid_val.isNullOrBlank()) {
            null
        } else if (account_vid_val.isNullOrBlank()) {
            guest_vid_val
        } else {
            account_vid_val
        }
        // Example: account vid set, account session blank, guest session set gives the account vid
        // paired with the guest session.
        guest_session_val =
            if (account_session_val.isNullOrBlank() && guest_session_val.isNullOrBlank()) {
                null
            } else if (account_session_val.isNullOrBlank()) {
                guest_session_val
            } else {
                account_session_val
            }

        // Both a vid and a session are required; otherwise emergency mode is not entered and false
        // is returned.
        if (guest_vid_val.isNullOrBlank() || guest_session_val.isNullOrBlank()) {
            return false
        }
        val newAccount = Auth.Account(guest_vid_val, null, android_id, guest_session_val)
        newAccount.vidType = "v1"
        // Assigning through the property also updates HiveLifecycle.account before onEmergencyMode
        // signs in.
        currentAccount = newAccount
        onEmergencyMode()
        return true
    }

    /**
     *  uid 기반 긴급처치 ( V0 Login )
     *  @param uid 긴급 처치시 받아온 uid
     *  @return 성공 여부.
     */
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        // Requires a non-empty uid and a stored DID; the account has no vid or session and is
        // tagged "v0".
        val android_id = Property.INSTANCE.getValue(AuthKeys.DID)

        return if (!uid.isNullOrEmpty() && !android_id.isNullOrEmpty()) {
            val newAccount = Auth.Account(null, uid, android_id, null)
            newAccount.vidType = "v0"
            currentAccount = newAccount
            onEmergencyMode(true)
            true
        } else {
            LoggerImpl.i(Auth.TAG, "uid or did is null or empty")
            false
        }
    }

    /**
     * Sets the emergency flag, which blocks signOut, then signs in the current account if there is
     * one.
     */
    private fun onEmergencyMode(isC2SModule: Boolean = false) {
        LoggerImpl.i(Auth.TAG, "Did call onEmergencyMode")
        isEmergencyMode = true

        currentAccount?.let { account ->
            HiveLifecycle.onSignIn(account)
        }
    }

    /**
     * 로그아웃을 통해 SDK 를 초기 상태로 되돌린다.
     */
    fun reset() {
        // Goes through the normal logout, so its guards apply: before initialization or during a
        // login the reset closure receives the error instead.
        LoggerImpl.e(Auth.TAG, "reset")
        logout(AuthImplResetClosure())
    }

    /**
     * StandAlone 인 경우에만 C2S 로그인 계정으로 sign in 처리한다.
     * @return 처리 여부
     */
    fun onC2SModuleLogin(uid: String?, did: String?, uidSession: String?): Boolean {
        // Only standalone mode signs in here; otherwise false is returned and nothing changes.
        if (HiveLifecycle.isStandAlone.not()) {
            return false
        }

        val account = HiveLifecycle.HiveAccount().apply {
            this.vid = null
            this.uid = uid
            // The DID comes from storage, not from the did argument.
            this.did = Property.INSTANCE.getValue(AuthKeys.DID)
            this.accessToken = null
            this.uidSession = uidSession
        }

        HiveLifecycle.onSignIn(account)

        return true
    }


    fun setInternalAfterAgreementListener(listener: AfterAgreementListener) {
        internalAfterAgreementListener = listener
    }

    fun getInternalAfterAgreementListener(): AfterAgreementListener? {
        return internalAfterAgreementListener
    }

    /**
     * 메모리에 있는 로그인 상태 값을 초기화한다.
     */
    internal fun memoryReset() {
        // Clears in-memory login state only; persisted sessions and vids stay. Setting
        // currentAccount to null also swaps HiveLifecycle.account for a new HiveAccount.
        loginType = null
        currentAccount = null
        recentSelectAccountUrl = null
        isLoginInProgress = false
    }

    /**
     * 초기화 성공 결과를 전달한다.
     */
    internal fun onInitializeSuccess(authInitResult: Auth.AuthInitResult, isSdkV1: Boolean = false) {
        // Persists the remembered agreement version for the current country before marking
        // initialization done, then notifies the lifecycle and the wrapped listener on the calling
        // thread.
        printLogRefSDKVersion()

        val hiveCountry = ConfigurationImpl.hiveCountry
        // With checkedAgreementVersion 0 this only creates a missing country entry, since stored
        // versions are never lowered.
        setAgreementCountryAndVersionInfo(hiveCountry, checkedAgreementVersion)
        loginType = authInitResult.loginType
        isInitialize = true

        HiveLifecycle.onInitializeFinished(
            ConfigurationImpl.providersFromHiveConfig,
            authInitResult.did,
            isSdkV1
        )

        internalAuthInitializeListener?.onAuthInitialize(
            ResultAPI(),
            authInitResult
        )
    }

    /**
     * Unlike the success path, the failure result is posted to the main looper.
     */
    internal fun onInitializeFail(resultAPI: ResultAPI) {
        printLogRefSDKVersion()

        Handler(Looper.getMainLooper()).post {
            internalAuthInitializeListener?.onAuthInitialize(resultAPI, null)
        }
    }

    private fun printLogRefSDKVersion() {
        // Starts a fire-and-forget coroutine on a new Default scope each time; callers do not wait
        // for it.
        CoroutineScope(Dispatchers.Default).launch(block = AuthImplPrintLogRefSDKVersionClosure())
    }

    //region deprecated
    @Deprecated("4.16.2, GCPSDK4-906")
    fun setEnableRequestStoragePermission() {
        LoggerImpl.i(Auth.TAG, "AuthImpl setEnableRequestStoragePermission")
        CheckPermission.setEnableRequestStoragePermission()
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun setPermissionViewState(isOn: Boolean) {
        ConfigurationImpl.hivePermissionViewOn = isOn
    }
    //endregion

    fun sendFunnelsLogs(funnelTrack: String, optionTag: String?) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    //hive api wrapper
    fun requestUserPermissions(request: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        PlatformHelperImpl.requestUserPermissions(request, listener)
    }

    /**
     * True only when a vid list exists for the upper-cased current country and does not contain
     * this vid; e.g. list [a,b] with vid c gives true, vid a gives false. Missing data, a missing
     * country entry or bad JSON give false.
     */
    fun isNeedToSendLogWithVid(vid: String): Boolean {
        LoggerImpl.i(Auth.TAG, "isNeedToSendLogWithVid")
        var isResult = false
        val countryCode = ConfigurationImpl.hiveCountry?.uppercase()
        val countryCodeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        if (countryCode != null && countryCodeData != null && countryCodeData.isNotBlank()) {
            try {
                LoggerImpl.i(Auth.TAG, "isNeedToSendLogWithVid, need to process")
                // getJSONObject throws when the country has no entry, which the catch turns into
                // false.
                val vidArray = JSONObject(countryCodeData).getJSONObject(countryCode).getJSONArray("vid")
                val vidArrayLength = vidArray.length()
                var i = 0
                while (i < vidArrayLength) {
                    // 이미 전송한 vid 인 경우
                    if (vidArray.getString(i) == vid) {
                        return false
                    }
                    i++
                }
                isResult = true
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "isNeedToSendLogWithVid, exception : $e")
                e.printStackTrace()
            }
        } else {
            LoggerImpl.i(Auth.TAG, "isNeedToSendLogWithVid, not need to process")
        }
        return isResult
    }

    /**
     * Appends the vid to the current country's list and persists it; nothing happens when no data
     * or no entry exists, and duplicates are not filtered here.
     */
    fun setAgreementVidInfo(vid: String) {
        LoggerImpl.i(Auth.TAG, "setAgreementVidInfo")
        val countryCode = ConfigurationImpl.hiveCountry?.uppercase()
        val countryCodeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if (countryCode != null && countryCodeData != null && countryCodeData.isNotBlank()) {
            try {
                val countryCodeDataJsonObject = JSONObject(countryCodeData)
                val countryCodeDataArray =
                    countryCodeDataJsonObject.getJSONObject(countryCode).getJSONArray("vid")

                // getJSONArray returns the array held inside the object, so this put already
                // changes the stored structure that is serialized below.
                countryCodeDataArray.put(vid)
                countryCodeDataJsonObject.getJSONObject(countryCode)
                    .put("vid", countryCodeDataArray)
                Property.INSTANCE.setValue(
                    AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID,
                    countryCodeDataJsonObject.toString()
                )
                Property.INSTANCE.writeProperties()
            } catch (e: Exception) {
                LoggerImpl.w(Auth.TAG, "setAgreementVidInfo, exception : $e")
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends the agreement log for a vid only when the latest response showed an agreement, a
     * scheme is stored, and the vid is not yet listed for the current country.
     */
    fun sendAgreementLogWithVid(vid: String) {
        LoggerImpl.i(Auth.TAG, "sendAgreementLogWithVid")
        if (agreementShowValue == 0 || Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) == null) {
            LoggerImpl.i(Auth.TAG, "sendAgreementLogWithVid, not need to process")
        } else {
            if (isNeedToSendLogWithVid(vid)) {
                // Set before the request so the vid is available while the request is outstanding.
                loginedVid = vid
                AuthNetwork.ActiveUser
                    .agreement()
                    .request(AuthImplSendAgreementLogWithVidClosure)
            } else {
                LoggerImpl.i(Auth.TAG, "sendAgreementLogWithVid, not need to process with vid")
            }
        }
    }

    /**
     * Writes the same field as setShowsNoticePopup.
     */
    fun setShowNotice(isOn: Boolean) {
        showsNoticePopup = isOn
    }

    /**
     * 로그인 결과를 전달한다.
     * 성공한 경우 계정 정보를 갱신하고 sign in 처리 후 결과를 전달한다.
     *
     * @param result         result
     * @param loginType      loginType
     * @param currentAccount current account
     * @param usedAccount    used account
     */
    internal fun onLoginFinish(
        result: ResultAPI,
        loginType: Auth.LoginType?,
        currentAccount: Auth.Account?,
        usedAccount: Auth.Account?,
        fApiName: String,
        listener: Auth.AuthLoginListener?,
    ) {
        // The parameters shadow the object's currentAccount and loginType fields, so this method
        // reports and signs in the given account but never assigns the object's own fields.
        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFinish : $result")
        printLogRefSDKVersion()

        // Success needs both a success result and an account; a success result with no account
        // takes the failure branch and is passed through unchanged.
        if (result.isSuccess && currentAccount != null) {
            // success
            currentAccount.vidType = "v1"
            // The uid session comes from storage, defaulting to "", overwriting whatever the
            // account carried.
            currentAccount.uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")

            currentAccount.vid?.let { vid ->
                sendAgreementLogWithVid(vid)
            }

            HiveLifecycle.onSignIn(currentAccount)

            // A refund-target user is still signed in, but the result is delivered only after the
            // repayment screen, through the closure.
            if (result.code == ResultAPI.Code.RefundUser) {
                // 환불 대상 유저인 경우 환불 화면 노출
                val repayment = HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment
                if (repayment != null) {
                    repayment.showRepayment(
                        HiveActivity.recentActivity,
                        null,
                        AuthImplOnLoginFinishClosure2(loginType, listener)
                    )
                } else {
                    // Without the repayment module the login is reported as -13
                    // CommonLibraryMissing on the calling thread, even though sign-in already
                    // happened above.
                    val errorMsg = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment")
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$errorMsg")
                    listener?.onAuthLogin(errorMsg, loginType, null, null)
                }
            } else {
                // main thread 로 전달
                Handler(Looper.getMainLooper()).post {
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result")
                    listener?.onAuthLogin(result, loginType, currentAccount, usedAccount)
                }
            }
        } else {
            // Failures are posted to the main thread with whatever accounts were passed in.
            Handler(Looper.getMainLooper()).post {
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
                listener?.onAuthLogin(result, loginType, currentAccount, usedAccount)
            }
        }
    }

    /**
     * 로그인 실패 결과를 전달한다.
     *
     * @param result    resultAPI
     * @param loginType loginType
     */
    internal fun onLoginFail(
        result: ResultAPI,
        loginType: Auth.LoginType,
        fApiName: String,
        listener: Auth.AuthLoginListener,
    ) {
        // Always reports null accounts, posted to the main thread.
        LoggerImpl.w(Auth.TAG, "[AuthImpl] onLoginFail : $result")

        // main thread 로 전달
        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, result.toString())
            listener.onAuthLogin(result, loginType, null, null)
        }
    }


    /**
     * 로그아웃 결과를 전달한다.
     *
     * @param result resultAPI
     */
    internal fun onLogoutFinish(
        result: ResultAPI,
        fApiName: String,
        listener: Auth.AuthLogoutListener?
    ) {
        // Only a successful result signs out of HiveLifecycle; errors leave the lifecycle state as
        // it is.
        if (result.isSuccess) {
            HiveLifecycle.onSignOut()
        }

        Handler(Looper.getMainLooper()).post {
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result")
            listener?.onAuthLogout(result)
        }
    }

    /**
     * 액티비티 life cycle 전달
     */
    fun onStart(activity: Activity) {
        // Activity start and stop are forwarded so AuthVerifier can track foreground state.
        AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }


    //region social
    /**
     * Facebook 권한 목록을 설정한다.
     *
     * @param permission 외부 설정 Facebook 권한
     */
    fun setFacebookPermission(permission: List<String>?) {
        // A null list is ignored and leaves any earlier permission list in place.
        if (permission != null) {
            com.galvivo.core.Configuration.setFacebookPermissionList(permission)
        }
    }

    ///endregion

    //region activity result life cycle
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
    }

    //endregion

    interface GetAgreementListener {
        /**
         * Receives the get_agreement response and a result code from the request closure.
         */
        fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse)
    }

    /**
     * needToSave tells ignoreAgreementShowing whether to record the response version for the
     * current country.
     */
    interface ProcessAgreementListener {
        fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreement.GetAgreementResponse, needToSave: Boolean)
    }

    /**
     * Result of the post-agreement verification started by onAgreementUIFinish.
     */
    interface AgreementUIFinishListener {
        fun onFinish(resultCode: Int)
    }

    /**
     * Stage listener given to initialize; V1 and V4 pass different implementations.
     */
    interface AuthInitListener {
        fun onFinish(resultCode: Int)
    }

    /**
     * onAgreementFinish and executeModules both call it with USER_AGREE_SUCCESS and true to resume
     * initialization.
     */
    interface AfterAgreementListener {
        fun onFinish(resultCode: Int, isAgreementSuccess: Boolean)
    }

    /**
     * Receives USER_AGREE_SUCCESS from onAgreementUIFinish.
     */
    interface UserAgreeListener {
        fun onUserAgreeResult(callbackMsg: Int)
    }

    /**
     * Non-guest results come directly from processLoginTypeForV1 with code 0; guest results arrive
     * through the preLogin closure.
     */
    interface PreLoginListener {
        fun onPreLoginFinish(result: ResultAPI, jsonData: JSONObject?)
    }
}
