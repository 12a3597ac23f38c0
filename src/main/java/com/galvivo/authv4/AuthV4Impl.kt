package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.permission.PermissionImpl
import com.galvivo.authv4.webviewflow.AuthV4TermsView
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.activeuser.GetDid
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {
    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"
    private val TAG = AuthV4.TAG

    //Member Variables
    var isSetup = false
        internal set
    /**
     * Re-entry guard for setup. runSetup reads and sets it in one synchronized block and clears it
     * in its finally block, so a second setup that starts while the first is still running is
     * refused instead of running twice.
     */
    internal var isInProgressSetup = false
    /**
     * One flag shared by the sign-in, sign-out, delete, connect, disconnect and conflict
     * operations. Each entry point sets it only after all its checks pass, and the path that
     * finishes the operation clears it. Until then any other such call is answered with
     * AuthV4InProgress, so a path that returns without clearing it blocks every later sign
     * operation.
     */
    internal var isInProgressSign = false
    /**
     * Set by showTerms while the terms screen is up and cleared in that screen's onDestroy. A
     * second showTerms in the meantime returns AuthV4InProgress at once.
     */
    internal var isInProgressTerms = false
    /**
     * Tells whether the session came from a saved player. onSetupFinish sets it from the presence
     * of a serialized player, the offline AUTO path sets it to true, and a successful sign-out or
     * memoryReset sets it back to false.
     */
    var isAutoSignIn = false
        internal set

    /**
     * Both dispatchers carry a SupervisorJob, so one failing child coroutine does not cancel the
     * others that share the job. setupScope runs on the default one, and signInCoroutine switches
     * to the IO one for its server reports.
     */
    internal val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher = Dispatchers.IO + SupervisorJob()
    /**
     * Each setup call launches a new coroutine here; runSetup itself refuses overlapping runs.
     */
    private val setupScope = CoroutineScope(defaultDispatcher)

    /**
     * The listener of the most recent accepted setup call. onSetupFinish and onSetupFail report
     * through it on the main thread, so a later accepted setup replaces the listener that hears
     * the result.
     */
    internal var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null

    /**
     * The signed-in player in memory. Write it only through setPlayerInfo so that
     * HiveLifecycle.account is rebuilt in step with it.
     */
    private var playerInfo: AuthV4.PlayerInfo? = null
    /**
     * Providers offered to the game. runSetup replaces this list with the answer from
     * AuthV4Network.idp(), and getIdpList hands out this same list object.
     */
    private var idpList: ArrayList<AuthV4.ProviderType> = ArrayList()
    private var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null

    /**
     * Non-blank when the pending conflict came from an auth-key sign-in. The conflict handlers
     * then take the conflict provider from customProviderInfoData, and a switch signs in again
     * with this key instead of a provider login.
     */
    internal var recentCustomSignInAuthKey: String? = null
    /**
     * The other player met during a conflict. selectConflict, resolveConflict and
     * showConflictSelection all need it, and the first two set it back to null once they act on
     * it.
     */
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    /**
     * Most results to the game are posted here, so the game's listeners run on the main thread.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Assigns the player and then rebuilds HiveLifecycle.account from getAccountV4, which reads
     * the field that was just set. Before setup has finished, that account has every identity
     * field null whatever the player is.
     */
    internal fun setPlayerInfo(value: AuthV4.PlayerInfo?) {
        playerInfo = value
        HiveLifecycle.account = getAccountV4()
    }

    fun getPlayerInfo(): AuthV4.PlayerInfo? {
        return playerInfo
    }

    fun getIdpList(): ArrayList<AuthV4.ProviderType> {
        return idpList
    }

    fun getCheckProviderListener(): AuthV4.AuthV4CheckProviderListener? {
        return checkProviderListener
    }

    fun setCheckProviderListener(checkProviderListener: AuthV4.AuthV4CheckProviderListener?) {
        this.checkProviderListener = checkProviderListener
    }

    /**
     * Builds a fresh account snapshot from the current state: vidType v4 once setup has finished,
     * the player id as vid, the player token, the device id, and, from the HIVE provider entry,
     * the user id with AuthV4ProviderHive.userToken as its session.
     */
    internal fun getAccountV4(): HiveLifecycle.HiveAccount {
        val hiveAccount = HiveLifecycle.HiveAccount()

        if (isSetup) {
            hiveAccount.vidType = "v4"
            playerInfo?.run {
                // A player id of 0 counts as no id. For example, 0 gives a null vid, while 1234
                // gives the string "1234".
                hiveAccount.vid = if (playerId == 0L) null else playerId.toString()
                hiveAccount.accessToken = playerToken
                hiveAccount.did = did

                (providerInfoData[AuthV4.ProviderType.HIVE] as AuthV4.ProviderInfo?)?.run {
                    hiveAccount.uid = providerUserId
                    hiveAccount.uidSession = AuthV4ProviderHive.userToken
                }

                // A blank or missing uid clears the session as well, so a session is never
                // reported without a uid.
                if (hiveAccount.uid.isNullOrBlank()) {
                    hiveAccount.uid = null
                    hiveAccount.uidSession = null
                }
            } ?: apply {
                hiveAccount.vid = null
                hiveAccount.accessToken = null
                hiveAccount.uid = null
                hiveAccount.did = null
                hiveAccount.uidSession = null
            }
        } else {
            // Before setup the account is empty, vidType included.
            hiveAccount.vidType = null
            hiveAccount.vid = null
            hiveAccount.accessToken = null
            hiveAccount.uid = null
            hiveAccount.did = null
            hiveAccount.uidSession = null
        }

        return hiveAccount
    }

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // Hands PermissionImpl a wrapper that carries the calling method's name, read two frames
        // up the stack, along with the game's listener.
        PermissionImpl.requestPermissionViewData(AuthV4RequestPermissionViewDataListener(LoggerImpl.getCallMethodName(2), listener))
    }

    /**
     * Returns at once. The whole setup runs in runSetup on setupScope's default dispatcher, and
     * the result arrives through setupListener on the main thread.
     */
    fun setup(setupListener: AuthV4.AuthV4SetupListener?) {
        setupScope.launch {
            runSetup(setupListener)
        }
    }

    /**
     * Runs the emulator detector and compares its answer with the last name and cause kept in
     * Property. An analytics event is sent, and the new answer stored, only when the answer has
     * changed since the last run.
     */
    internal fun checkEmulator() {
        val lastEmulatorDetector = Property.INSTANCE.getValue("EmulatorDetector", "")
        val lastEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")

        val currentActivity = HiveActivity.recentActivity
        val emulatorDetector = EmulatorDetector(currentActivity)

        try {
            val emulatorInfo = emulatorDetector.checkEmulator()

            // With logging on, the detected cause is copied to the clipboard and the emulator name
            // is shown in a toast. Both run on the main thread because both touch the UI.
            if (null != emulatorInfo && com.galvivo.Configuration.getUseLog()) {
                Android.runOnMainThread {
                    Android.copyToClipboard(currentActivity, "EmulatorDetector", emulatorInfo.cause)
                    Toast.makeText(currentActivity, emulatorInfo.emulatorName, Toast.LENGTH_LONG).show()
                }
            }

            // First detection, when the stored name is empty and the detector reports an emulator.
            // For example, stored "" and detected name A with cause c stores A and c and sends the
            // event (A, c).
            if (lastEmulatorDetector.isEmpty() && null != emulatorInfo) {
                val detectEmulatorDetector = emulatorInfo.emulatorName
                val detectEmulatorCause = emulatorInfo.cause

                Property.INSTANCE.setValue("EmulatorDetector", detectEmulatorDetector)
                Property.INSTANCE.setValue("EmulatorCause", detectEmulatorCause)

                AnalyticsImpl.sendClientEmulatorBaseDataLog(detectEmulatorDetector, detectEmulatorCause)
            } else if (lastEmulatorDetector.isNotEmpty() && null == emulatorInfo) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(lastEmulatorDetector, "")
                Property.INSTANCE.setValue("EmulatorDetector", "")
            } else if (lastEmulatorDetector.isNotEmpty() && null != emulatorInfo) {
                if (lastEmulatorDetector == emulatorInfo.emulatorName) {
                    if (lastEmulatorCause != emulatorInfo.cause) {
                        val detectEmulatorCause = emulatorInfo.cause

                        Property.INSTANCE.setValue("EmulatorCause", detectEmulatorCause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(lastEmulatorDetector, detectEmulatorCause)
                    }
                } else {
                    val detectEmulatorDetector = emulatorInfo.emulatorName
                    val detectEmulatorCause = emulatorInfo.cause

                    Property.INSTANCE.setValue("EmulatorDetector", detectEmulatorDetector)
                    Property.INSTANCE.setValue("EmulatorCause", detectEmulatorCause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(detectEmulatorDetector, detectEmulatorCause)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the download report only when AuthV4Verifier.checkDownload(true) allows it, and marks
     * it done through saveCheckDownloadResult only when the response succeeds. A failed report is
     * not retried here, and setup carries on either way.
     */
    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")
        if (AuthV4Verifier.checkDownload(true)) {
            if ((AuthV4Network.Provision.addDownload().request() as AddDownload).response.isSuccess) {
                AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
    }

    /**
     * Fires the notice report on a new thread and only logs the outcome, so the caller neither
     * waits for it nor learns the result.
     */
    internal fun requestNoticePopupSettleBill(noticeType: Int) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill]")
        Thread {
            AuthV4Network.Provision.noticePopupSettleBill(noticeType).run {
                when (isSuccess) {
                    true -> LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] success")
                    else -> LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] failed, $this")
                }
            }
        }.start()
    }

    /**
     * Copies the game's metadata into core Configuration, but only when the metadata request
     * succeeded; on failure the previous values stay. A missing timezone becomes an empty
     * JSONObject rather than null.
     */
    internal fun setMetadataToConfiguration(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        val (result, interaction, _) = triple
        val response = interaction.response

        if (result.isSuccess) {
            com.galvivo.core.Configuration.hiveCountry = response.hiveCountry
            com.galvivo.core.Configuration.timezone = response.timezone ?: JSONObject()
            com.galvivo.core.Configuration.setWhiteListDomains(response.whiteListDomains?.toString())
            com.galvivo.core.Configuration.minGooglePlayServices = response.minGooglePlayServices
            com.galvivo.core.Configuration.googleLegacySupport = response.googleLegacySupport
            com.galvivo.core.Configuration.company = response.company
            com.galvivo.core.Configuration.companyName = response.companyName
            com.galvivo.core.Configuration.companyIndex = response.companyIndex
            com.galvivo.core.Configuration.appindex = response.appindex
            com.galvivo.core.Configuration.gameId = response.gameId
            com.galvivo.core.Configuration.isOfflineMode = response.isOfflineMode
            com.galvivo.core.Configuration.setCcuDeactivate(response.isCcuDeactivate)
        }
    }

    /**
     * Suspends setup until the metadata result is handled and yields whether setup may go on. It
     * gives true at once when there is no maintenance entry, the dismiss listener's answer after
     * the maintenance dialogs, and false after onSetupFail when the request failed.
     */
    internal suspend fun processProvisionBlockedCountry(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) = suspendCancellableCoroutine<Boolean> { cont ->
        val (result, interaction, maintenanceInfoList) = triple
        val response = interaction.response

        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")

            if (maintenanceInfoList.isNotEmpty()) {
                // Maintenance dialogs are UI, so the chain starts on the main looper with the
                // first entry. AuthV4MaintenanceDismissListener holds cont, and setup stays
                // suspended until it resumes it.
                mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList, AuthV4MaintenanceDismissListener(cont)))
            } else if (cont.isActive) {
                // The isActive check keeps a continuation that was already cancelled from being
                // resumed.
                cont.resume(true)
            }
        } else {
            LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : $response")
            LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")
            // onSetupFail has already reported this failure to the setup listener, which is why
            // runSetup simply returns when it sees false.
            onSetupFail(result)
            if (cont.isActive) {
                cont.resume(false)
            }
        }
    }

    /**
     * Same pattern for the terms: maintenance entries are shown first and their listener carries
     * the agreement response on; otherwise processAgreement runs straight away. Success is read
     * from the response here, not from the ResultAPI in the triple.
     */
    internal suspend fun processAgreementWithMaintenance(triple: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) = suspendCancellableCoroutine<Boolean> { cont ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

        val (result, interaction, maintenanceInfoList) = triple
        val response = interaction.response

        if (response.isSuccess) {
            if (maintenanceInfoList.isNotEmpty()) {
                mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList, AuthV4MaintenanceAgreementListener(response, cont)))
            } else {
                processAgreement(response, cont)
            }
        } else {
            // A failed agreement request still goes to processAgreement, which then resumes with
            // true, so a terms failure does not stop setup.
            processAgreement(response, cont)
        }
    }

    /**
     * Builds, without running it, the step that starts the app update flow for the maintenance
     * entry at index. The whole list, the index and the dismiss listener go to
     * AuthV4MaintenanceUpdateCallback. An index past the end of the list throws when the Runnable
     * runs.
     */
    internal fun createMaintenanceRunnable(index: Int, maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>, listener: MaintenanceDialog.OnDismissListener): Runnable {
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")

        return Runnable {
            AppUpdate.launchAppUpdateFlow(
                AppUpdate.appUpdateType(maintenanceInfoList[index]),
                AuthV4MaintenanceUpdateCallback(maintenanceInfoList, index, listener))
        }
    }

    /**
     * Saves the review URL for showTerms and turns the agreement JSON array into Agreement
     * objects, keeping those that have something to show. It then either launches the agreement UI
     * with cont or resumes cont with true so that setup continues.
     */
    internal fun processAgreement(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse, cont: CancellableContinuation<in Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        // Only a non-blank review URL replaces the stored one; a blank URL leaves the previous
        // value in place for showTerms.
        if (!responseProvisionGetAgreement.reviewUrl.isBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, responseProvisionGetAgreement.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        val agreedJson = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        val agreedEverString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        // The stored agreement state is read but does not affect this flow
        val agreedJsonBlank = agreedJson?.isBlank()
        val agreedEver = agreedEverString.toBoolean()

        // A response that did not succeed, a missing array, or an array with nothing to show all
        // end in onAgreementNotShowFinish, which resumes setup with true.
        responseProvisionGetAgreement.run {
            if (isSuccess) {
                val agreements = arrayListOf<Agreement>()
                agreementJsonArray?.run {
                    for (i in 0 until length()) {
                        optJSONObject(i)?.run {
                            try {
                                val eachAgreementShow = optBoolean("show")
                                // An unknown or missing view_mode falls back to OPTION. "require"
                                // gives REQUIRE, while "" or any other text makes getViewMode
                                // return null and so selects OPTION.
                                val eachAgreementViewMode = Agreement.ViewMode.getViewMode(optString("view_mode")) ?: Agreement.ViewMode.OPTION
                                val eachAgreementType = optString("type")
                                // optString gives an empty string for a missing type, so an item
                                // without a type throws here. The catch below logs it, the item is
                                // left out, and the remaining items are still read.
                                if (eachAgreementType.isNullOrBlank()) throw Exception("invalid agreement type: $eachAgreementType")
                                val eachAgreementUrl = optString("url")
                                val eachAgreementGroupCode = optString("group_code")
                                // A missing version is kept as -1.
                                val eachAgreementVersion = optInt("version", -1)
                                val eachReviewUrl = optString("review_url")
                                val scheme = optString("scheme")

                                // The device id field is left empty here, and the country comes
                                // from the response rather than from the item.
                                agreements.add(Agreement("", responseProvisionGetAgreement.hiveCountry, eachAgreementShow, eachAgreementViewMode, eachAgreementType, eachAgreementUrl, eachAgreementGroupCode, eachAgreementVersion, eachReviewUrl, scheme))
                            } catch (e: Exception) {
                                LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                            }
                        }
                    }
                }
                if (agreements.isNotEmpty()) {
                    //보여야 하는 약관 데이터 골라내기
                    val showableAgreements = arrayListOf<Agreement>().apply {
                        agreements.forEach {
                            // An item is showable when it is marked show and has a URL, or when it
                            // has any scheme at all. For example, show false with a scheme set is
                            // kept, while show true with a blank URL and no scheme is dropped.
                            if ((it.show && it.url.isNullOrBlank().not()) || it.scheme.isNullOrBlank().not()) {
                                add(it)
                            }
                        }
                    }
                    if (showableAgreements.isNotEmpty()) {
                        // The agreement screen runs in the UI activity with cont, and setup stays
                        // suspended until that lifecycle resumes it.
                        HiveUiActivity.launch(HiveActivity.recentActivity, AgreementLifecycle(showableAgreements, cont))
                    } else {
                        onAgreementNotShowFinish(cont)
                    }
                } else {
                    onAgreementNotShowFinish(cont)
                }
            } else {
                onAgreementNotShowFinish(cont)
            }
        }
    }


    /**
     * When this overload is the entry, the object lock is held through the whole three-argument
     * body, since the JVM monitor is reentrant.
     */
    @Synchronized
    /** The sign-in as the game and the helper call it, without a reCAPTCHA token from the web. */
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) = signIn(providerType, null, listener)

    /**
     * Checks run in a fixed order, each answering through onSignInFinish: listener present, setup
     * done, no sign operation running, then the saved-session rule. AUTO needs a saved player and
     * every other type needs none, so GOOGLE with a saved player gives AuthV4SessionExist and AUTO
     * without one gives AuthV4SessionNotExist. A null listener returns with no callback at all.
     */
    fun signIn(
        providerType: AuthV4.ProviderType,
        tokenFromWeb: String?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[SignIn] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first"),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[SignIn] Sign is already in progress")
            onSignInFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[SignIn] Sign is already in progress"),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        val savedPlayerText = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        var savedPlayer = AuthV4.PlayerInfo.deserialize(savedPlayerText)

        if (savedPlayer != null && providerType != AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(TAG, "[SignIn] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (savedPlayer == null && providerType == AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(TAG, "[SignIn] Does not exist remain session. please SignIn Provider.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        // Set only after every check has passed, so a rejected call never leaves it set. From here
        // on, each branch must end in a path that clears it.
        isInProgressSign = true
        when (providerType) {
            AuthV4.ProviderType.GUEST -> {
                // A blank web token counts as no token.
                val recaptchaToken = tokenFromWeb.takeUnless { it.isNullOrBlank() }
                if (recaptchaToken == null) {
                    // The reCAPTCHA module is optional and is looked up by class name. When it is
                    // absent, guest sign-in is blocked only if the metadata enables the v3_app
                    // reCAPTCHA.
                    val recaptchaProvider = HiveModuleManager.getHiveModule(GoogleRecaptcha::class.java.name) as?
                            GoogleRecaptcha
                    if (recaptchaProvider == null) {
                        if (isRecaptchaEnable()) {
                            LoggerImpl.w(TAG, "[reCAPTCHA] v3_app enabled, but Hive GoogleBase not contained")
                            isInProgressSign = false
                            onSignInFinish(
                                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveRecaptcha"),
                                null,
                                fApiName = fApiName,
                                listener = listener
                            )
                            return
                        }
                        // Without the module and without the v3_app setting, guest sign-in goes
                        // ahead with no token.
                        internalSignInGuest(fApiName, null, listener)
                        LoggerImpl.w(TAG, "[reCAPTCHA] Google Provider is null.")
                    } else {
                        // With the module present, a token is requested first, and
                        // SignInRecaptchaCallback carries the guest sign-in on from there.
                        recaptchaProvider.executeRecaptcha(
                            SignInRecaptchaCallback(
                                fApiName,
                                listener,
                            )
                        )
                    }
                } else {
                    LoggerImpl.d(TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                    internalSignInGuest(fApiName, recaptchaToken, listener)
                }
            }
            // AUTO resumes the player saved in Property.
            AuthV4.ProviderType.AUTO -> {
                internalSignInPlayer(fApiName, listener)
            }
            // The listed types and every other type take the same path, so a type without an
            // adapter is reported by signInProvider as CommonLibraryMissing.
            AuthV4.ProviderType.HIVE,
            AuthV4.ProviderType.FACEBOOK,
            AuthV4.ProviderType.GOOGLE,
            AuthV4.ProviderType.QQ,
            AuthV4.ProviderType.VK,
            AuthV4.ProviderType.WECHAT,
            AuthV4.ProviderType.APPLE,
            AuthV4.ProviderType.SIGNIN_APPLE,
            AuthV4.ProviderType.HUAWEI -> {
                signInProvider(fApiName, providerType, listener)
            }
            else -> {
                signInProvider(fApiName, providerType, listener)
            }
        }
    }

    /**
     * True only when metaData sets is_recaptcha to "1" and its recaptcha_info_list holds an object
     * with recaptcha_type v3_app whose own is_recaptcha is "1". For example, a top-level "0" gives
     * false whatever the list holds. Missing metaData, or any exception while reading it, also
     * gives false.
     */
    private fun isRecaptchaEnable(): Boolean {
        Configuration.metaData?.let { json ->
            try {
                if (json.optString("is_recaptcha") == "1") {
                    json.optJSONArray("recaptcha_info_list")?.let { array ->
                        for (i in 0 until array.length()) {
                            array.optJSONObject(i)?.let { jsonObj ->
                                if (jsonObj.optString("recaptcha_type") == "v3_app" && jsonObj.optString("is_recaptcha") == "1") {
                                    LoggerImpl.d(TAG, "isRecaptchaEnable: true")
                                    return true
                                }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                LoggerImpl.w(TAG, "isRecaptchaEnable exception: $e")
            }
        }
        LoggerImpl.d(TAG, "isRecaptchaEnable: false")

        return false
    }

    /**
     * Sends the guest sign-in with the reCAPTCHA token, which may be null; GuestSignInCallback
     * receives the server's answer.
     */
    internal fun internalSignInGuest(
        fApiName: String,
        recaptchaToken: String?,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalSignInGuest")

        AuthV4Network.signIn(
            recaptchaToken,
            GuestSignInCallback(
                fApiName,
                listener,
            )
        )
    }

    /**
     * Resumes the serialized player. It resumes offline when the device has no network, offline
     * mode is on and the stored offline marker equals the player id; otherwise it signs in on the
     * network with that player.
     */
    private fun internalSignInPlayer(
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalSignInPlayer")

        // The saved player is read and checked again here. Text that does not deserialize is wiped
        // and written, so it is not tried on a later call.
        val savedPlayerText = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val savedPlayer = AuthV4.PlayerInfo.deserialize(savedPlayerText)
        if (savedPlayer == null) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        val offlineSignIn = Property.INSTANCE.getValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH)
        // The offline marker holds a player id as text. For example, player 1234 resumes offline
        // only when the marker is "1234"; an empty or different marker goes to the network.
        if (!HiveLifecycle.networkAvailable && Configuration.isOfflineMode && offlineSignIn == "${savedPlayer.playerId}") {
            // This path sets the player and the flags directly and skips onSignInFinish and its
            // server reports. It still answers the game on the main thread with a success result.
            LoggerImpl.i(TAG, "[onSignInFinish. Activate Offline Mode.")
            setPlayerInfo(savedPlayer)
            isInProgressSign = false
            isAutoSignIn = true
            HiveLifecycle.onSignIn(getAccountV4())
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, ResultAPI().toString())
                listener.onAuthV4SignIn(ResultAPI(), savedPlayer)
            }
            return
        }

        // The marker is cleared before the network sign-in, so offline resumption is possible
        // again only once something stores the marker anew.
        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, "")
        Property.INSTANCE.writeProperties()

        AuthV4Network.signInPlayer(
            savedPlayer,
            PlayerSignInCallback(
                savedPlayer,
                fApiName,
                listener,
            )
        )
    }

    /**
     * Looks up the adapter for the provider type and starts its login; ProviderSignInCallback
     * receives the outcome. With no adapter for the type, the game gets CommonLibraryMissing.
     */
    private fun signInProvider(
        fApiName: String,
        providerType: AuthV4.ProviderType,
        listener: AuthV4.AuthV4SignInListener
    ) {
        val provider = AuthV4ProviderAdapter.getInstance(providerType)

        if (provider == null) {
            val message = "[SignInProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)
            onSignInFinish(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, message), null, fApiName = fApiName, listener = listener)
            return
        }

        provider.login(
            ProviderSignInCallback(
                provider,
                fApiName,
                listener,
                providerType
            )
        )
    }

    /**
     * Asks the server through AuthV4Network.isGamerId about the provider's account;
     * GamerIdProviderCallback takes the next step.
     */
    internal fun processGamerId(
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "processGamerId()")

        AuthV4Network.isGamerId(
            provider,
            GamerIdProviderCallback(
                provider,
                fApiName,
                listener,
            )
        )
    }

    /**
     * Signs in to the server with the provider's identity and the given player text;
     * IdpSignInCallback receives the result.
     */
    internal fun internalSignInProvider(
        provider: AuthV4ProviderAdapter,
        player: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalSignInProvider")

        AuthV4Network.signInIdp(
            provider,
            player,
            IdpSignInCallback(
                fApiName,
                listener,
                provider,
            )
        )
    }

    /**
     * Checks follow signIn's order. Then the key must be non-blank, and no saved player may exist
     * at all, since this path has no AUTO case.
     */
    @Synchronized
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[signInWithAuthKey] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[signInWithAuthKey] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithAuthKey] Need AuthV4 setup first"),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[signInWithAuthKey] Sign is already in progress")
            onSignInFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithAuthKey] Sign is already in progress"),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        // The message that contains the key goes to wL and into the result; the message without it
        // goes to wR.
        if (authKey == null || authKey.isBlank()) {
            val message = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.wL(TAG, message)
            LoggerImpl.wR(TAG, "[signInWithAuthKey] this AUTH KEY is invalid.")
            onSignInFinish(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, message), null, fApiName = fApiName, listener = listener)
            return
        }

        val savedPlayerText = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val savedPlayer = AuthV4.PlayerInfo.deserialize(savedPlayerText)

        if (savedPlayer != null) {
            LoggerImpl.w(TAG, "[signInWithAuthKey] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[signInWithAuthKey] Exist remain session. please SignOut first."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        isInProgressSign = true
        // The flag stays set across the key lookup and the custom sign-in that follow it.
        processGamerId(authKey, fApiName, listener)
    }

    /**
     * Auth-key form of the gamer id lookup; GamerIdKeyCallback holds the key for the next step.
     */
    internal fun processGamerId(
        authKey: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "processGamerId(authKey)")

        AuthV4Network.isGamerId(
            authKey,
            GamerIdKeyCallback(
                authKey,
                fApiName,
                listener,
            )
        )
    }

    /**
     * Custom sign-in with the auth key and player text; internalSelectConflictSwitch calls it with
     * an empty player text.
     */
    internal fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalCustomSignInProvider")

        AuthV4Network.customAuthSignInIdp(
            authKey,
            player,
            CustomIdpSignInCallback(
                fApiName,
                listener,
            )
        )
    }

    /**
     * Clears the player in memory and in Property, the offline marker included, before any
     * provider logs out, so the saved session is gone even if a provider logout fails.
     * SignOutProviderLogoutCallback then receives the logout outcome.
     */
    @Synchronized
    fun signOut(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[signOut] Need AuthV4 setup first")
            onSignOutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first"),
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[signOut] Sign is already in progress")
            onSignOutFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signOut] Sign is already in progress"),
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        isInProgressSign = true
        setPlayerInfo(null)
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, "")
        Property.INSTANCE.writeProperties()
        AuthV4ProviderAdapter.allLogout(
            SignOutProviderLogoutCallback(
                fApiName,
                listener,
            )
        )
    }

    /**
     * Deletes the signed-in player on the server, and PlayerDeleteCallback gets the answer. There
     * is no null-listener check here: the checks still run, and a failed check simply has no one
     * to call.
     */
    @Synchronized
    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // The player is read once at entry, so the checks and the request both use the same
        // player.
        val player = playerInfo

        if (!isSetup) {
            LoggerImpl.w(TAG, "[delete] Need AuthV4 setup first")
            onSignOutFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[delete] Need AuthV4 setup first"),
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[delete] Sign is already in progress")
            onSignOutFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[delete] Sign is already in progress"),
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (player == null) {
            LoggerImpl.w(TAG, "[delete] Need sign in first.")
            onSignOutFinish(
                ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[delete] Need sign in first."),
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        isInProgressSign = true

        AuthV4Network.playerDelete(
            player,
            PlayerDeleteCallback(
                fApiName,
                listener,
            )
        )
    }

    /**
     * Links another provider account to the signed-in player. The type must be given and not yet
     * linked, and an adapter must exist for it; the adapter's login then continues through
     * ConnectProviderLoginCallback.
     */
    @Synchronized
    fun connect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val player = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[connect] Need AuthV4 setup first.")
            onConnectFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[connect] Need AuthV4 setup first."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[connect] ProviderType is null.")
            onConnectFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[connect] ProviderType is null."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[connect] Sign is already in progress.")
            onConnectFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[connect] Sign is already in progress."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        if (player == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")
            onConnectFinish(
                ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        // A provider already present in providerInfoData is refused; the game must disconnect it
        // first.
        if (player.providerInfoData[providerType] != null) {
            LoggerImpl.w(TAG, "[connect] this provider type is already connected, disconnect first.")
            onConnectFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyConnected, "[connect] this provider type is already connected, disconnect first."),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        val provider = AuthV4ProviderAdapter.getInstance(providerType)

        if (provider == null) {
            val message = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, message)
            isInProgressSign = false
            onConnectFinish(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, message),
                null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        isInProgressSign = true

        provider.login(
            ConnectProviderLoginCallback(
                providerType,
                player,
                provider,
                fApiName,
                listener,
            )
        )
    }

    /**
     * Sends the connect request. The flag is cleared before onConnectFinish, so the game may start
     * another operation from its callback. A conflicting player, if the server names one, goes to
     * the listener.
     */
    internal fun internalConnect(
        localPlayerInfo: AuthV4.PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4.AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalConnect]")

        AuthV4Network.connect(localPlayerInfo, provider) { connectResult, _, conflictPlayerInfo ->
            isInProgressSign = false
            onConnectFinish(connectResult, conflictPlayerInfo, fApiName, listener)
        }
    }

    /**
     * Custom-provider form of connect. Unlike connect, it checks the key before the in-progress
     * flag.
     */
    @Synchronized
    fun connectWithAuthKey(authKey: String?, listener: AuthV4.AuthV4ConnectListener?) {
        val calledMethod = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo
        /** check arguments */
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[connectWithAuthKey] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            val errorMessage = "[connectWithAuthKey] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errorMessage)
            onConnectFinish(mResult, null, calledMethod, listener)
            return
        }

        /** check arguments */
        if (authKey.isNullOrBlank()) {
            val errorMessage = "[connectWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.wL(AuthV4.TAG, errorMessage)
            LoggerImpl.wR(AuthV4.TAG, "[connectWithAuthKey] this AUTH KEY is invalid.")
            val mResult = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, errorMessage)
            onConnectFinish(mResult, null, calledMethod, listener)
            return
        }
        if (isInProgressSign) {
            val errorMessage = "[connectWithAuthKey] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errorMessage)
            onConnectFinish(mResult, null, calledMethod, listener)
            return
        }

        if (localPlayerInfo == null) {
            val errorMessage = "[connectWithAuthKey] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errorMessage)
            onConnectFinish(mResult, null, calledMethod, listener)
            return
        }

        isInProgressSign = true
        internalCustomConnect(localPlayerInfo, authKey, calledMethod, listener)
    }

    /**
     * Sends the custom connect and, like internalConnect, clears the flag before reporting.
     */
    private fun internalCustomConnect(
        localPlayerInfo: AuthV4.PlayerInfo,
        authKey: String,
        fApiName: String,
        listener: AuthV4.AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalCustomConnect]")

        AuthV4Network.customAuthConnect(localPlayerInfo, authKey) { connectResult, _, conflictPlayerInfo, _ ->
            isInProgressSign = false
            onConnectFinish(connectResult, conflictPlayerInfo, fApiName, listener)
        }
    }

    @Synchronized
    fun disconnect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4DisconnectListener?) {
        // Delegates by the type's text value; a null type becomes a null name and is refused as
        // AuthV4InvalidProviderType.
        this.disconnect(providerType?.value, listener)
    }

    /**
     * Unlinks a provider by name. Names that ProviderType.getProviderType knows are looked up in
     * providerInfoData, and any other name in customProviderInfoData.
     */
    @Synchronized
    fun disconnect(providerName: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        val calledMethod = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo

        /** check arguments */
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }

        if (!isSetup) {
            val errorMessage = "[disconnect] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errorMessage)
            onDisconnectFinish(mResult, calledMethod, listener)
            return
        }

        /** check arguments */
        if (providerName.isNullOrBlank()) {
            val errorMessage = "[disconnect] ProviderType is null."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, errorMessage)
            onDisconnectFinish(mResult, calledMethod, listener)
            return
        }

        if (isInProgressSign) {
            val errorMessage = "[disconnect] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errorMessage)
            onDisconnectFinish(mResult, calledMethod, listener)
            return
        }

        if (localPlayerInfo == null) {
            val errorMessage = "[disconnect] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errorMessage)
            onDisconnectFinish(mResult, calledMethod, listener)
            return
        }


        // For example, a name that maps to a ProviderType uses the built-in map, while an unmapped
        // name such as "myidp" is looked up as a custom provider key.
        val providerTypeEnum = AuthV4.ProviderType.getProviderType(providerName)
        val disconnectProviderInfo = if (providerTypeEnum != null) {
            localPlayerInfo.providerInfoData[providerTypeEnum]
        } else {
            localPlayerInfo.customProviderInfoData[providerName]
        }


        // A provider not linked to this player is refused before any request is sent.
        if (disconnectProviderInfo == null) {
            val errorMessage = "[disconnect] this provider type is already disconnected, connect first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, errorMessage)
            onDisconnectFinish(mResult, calledMethod, listener)
            return
        }

        isInProgressSign = true
        AuthV4Network.disconnect(localPlayerInfo, disconnectProviderInfo) { disconnectResult, _ ->
            // The player no longer holds the account, so it can be connected again.
            if (disconnectResult.isSuccess) {
                if (providerTypeEnum != null) localPlayerInfo.providerInfoData.remove(providerTypeEnum)
                else localPlayerInfo.customProviderInfoData.remove(providerName)
            }
            // Cleared before the result is posted, so the game's listener may start the next
            // operation.
            isInProgressSign = false
            onDisconnectFinish(disconnectResult, calledMethod, listener)
        }
    }

    /**
     * Settles a pending conflict. Choosing the signed-in player's id binds the conflicting
     * provider to that player; any other id switches to the conflicting player by signing in again
     * with that provider or auth key. For example, signed in as 100 with conflict player 200,
     * choosing 100 binds and choosing 200 switches.
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val calledMethod = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo
        // The shared fields are read once, so the checks and the chosen path see the same values.
        val localRecentConflictPlayerInfo = recentConflictPlayerInfo
        val localRecentCustomSignInAuthKey = recentCustomSignInAuthKey

        /** check arguments */
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[selectConflict] AuthV4SignInListener is null.")
            return
        }

        if (!isSetup) {
            val errorMessage = "[selectConflict] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errorMessage)
            onSignInFinish(mResult, null, calledMethod, listener)
            return
        }

        if (isInProgressSign) {
            val errorMessage = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errorMessage)
            onSignInFinish(mResult, null, calledMethod, listener)
            return
        }

        if (localPlayerInfo == null) {
            val errorMessage = "[selectConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errorMessage)
            onSignInFinish(mResult, null, calledMethod, listener)
            return
        }


        // A guest conflict player is refused, as is a missing one.
        if (localRecentConflictPlayerInfo == null || localRecentConflictPlayerInfo.isGuest()) {
            val errorMessage = "[selectConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errorMessage)
            onSignInFinish(customResult, null, calledMethod, listener)
            return
        }

        // a custom sign-in conflict is stored under the custom providers
        val conflictProviderInfo = if (localRecentCustomSignInAuthKey.isNullOrBlank()) {
            localRecentConflictPlayerInfo.providerInfoData.values.firstOrNull()
        } else {
            localRecentConflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        }
        if (conflictProviderInfo != null) {
            // nothing to do.
        } else {
            val errorMessage = "[selectConflict] Conflict ProviderInfo is null. "
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult =
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errorMessage)
            onSignInFinish(customResult, null, calledMethod, listener)
            return
        }

        // Set here and cleared by the bind callback, or by the sign-in that the switch starts.
        isInProgressSign = true

        if (localPlayerInfo.playerId == selectedPlayerId) {
            internalSelectConflictBind(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo, calledMethod, listener)
        } else {
            internalSelectConflictSwitch(localPlayerInfo, conflictProviderInfo, localRecentCustomSignInAuthKey, calledMethod, listener)
        }
    }

    /**
     * Asks the server to give the conflicting provider to the current player. The stored conflict
     * is cleared whatever the result, and the result goes through onSignInFinish.
     */
    private fun internalSelectConflictBind(localPlayerInfo: AuthV4.PlayerInfo, localRecentConflictPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, fApiName:String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")

        AuthV4Network.selectIdp(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo) { selectResult, _, selectedPlayerInfo ->
            recentConflictPlayerInfo = null
            recentCustomSignInAuthKey = null
            isInProgressSign = false
            onSignInFinish(selectResult, selectedPlayerInfo, fApiName, listener)
        }
    }

    /**
     * Logs the current player out of every linked provider except the conflict's type, without
     * waiting for those logouts, clears the stored conflict, and signs in again. playerInfo is not
     * cleared here; a successful sign-in replaces it in signInCoroutine.
     */
    private fun internalSelectConflictSwitch(localPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, customSignInAuthKey: String?, fApiName:String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")

        localPlayerInfo.providerInfoData.keys.filter { provider -> provider != conflictProviderInfo.providerType}.forEach { providerType ->
            AuthV4ProviderAdapter.getInstance(providerType)?.let {
                it.logout { }
            }
        }

        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null

        // signInProvider does not check isInProgressSign, so the flag set by selectConflict
        // carries through until onSignInFinish clears it.
        if (customSignInAuthKey.isNullOrBlank()) {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        } else {
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        }
    }

    /**
     * Drops a pending conflict and keeps the signed-in player: the conflict provider is logged out
     * and the game gets a success result on the main thread. With no adapter for that provider,
     * the conflict is cleared at once and the result is still a success.
     */
    fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")
        val calledMethod = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo
        val localRecentConflictPlayerInfo = recentConflictPlayerInfo
        val localRecentCustomSignInAuthKey = recentCustomSignInAuthKey

        /** check arguments */
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }

        if (!isSetup) {
            val errorMessage = "[resolveConflict] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, errorMessage)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, calledMethod, customResult.toString())
                listener.onAuthV4ResolveConflict(customResult)
            }
            return
        }

        if (isInProgressSign) {
            val errorMessage = "[resolveConflict] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, errorMessage)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, calledMethod, customResult.toString())
                listener.onAuthV4ResolveConflict(customResult)
            }
            return
        }

        if (localPlayerInfo == null) {
            val errorMessage = "[resolveConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, errorMessage)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, calledMethod, customResult.toString())
                listener.onAuthV4ResolveConflict(customResult)
            }
            return
        }


        if (localRecentConflictPlayerInfo == null || localRecentConflictPlayerInfo.isGuest()) {
            val errorMessage = "[resolveConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult =
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errorMessage)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, calledMethod, customResult.toString())
                listener.onAuthV4ResolveConflict(customResult)
            }
            return
        }

        // a custom sign-in conflict is stored under the custom providers
        val conflictProviderInfo = if (localRecentCustomSignInAuthKey.isNullOrBlank()) {
            localRecentConflictPlayerInfo.providerInfoData.values.firstOrNull()
        } else {
            localRecentConflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        }

        if (conflictProviderInfo != null) {
            // nothing to do.
        } else {
            val errorMessage = "[resolveConflict] Conflict ProviderInfo is null. "
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errorMessage)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, calledMethod, customResult.toString())
                listener.onAuthV4ResolveConflict(customResult)
            }
            return
        }

        val conflictProviderType = conflictProviderInfo.providerType

        isInProgressSign = true
        // The logout callback clears the stored conflict and the flag and always reports success,
        // whatever the logout itself returned.
        if (AuthV4ProviderAdapter.getInstance(conflictProviderType)
                ?.logout {
                    this.recentConflictPlayerInfo = null
                    this.recentCustomSignInAuthKey = null
                    isInProgressSign = false
                    val logoutResult = ResultAPI(0, ResultAPI.Code.Success, "[resolveConflict] $conflictProviderType Success")
                    Android.runOnMainThread {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, calledMethod, logoutResult.toString())
                        listener.onAuthV4ResolveConflict(logoutResult)
                    }
                } == null
        ) {
            // no provider adapter to log out from, so the conflict is cleared right away
            this.recentConflictPlayerInfo = null
            this.recentCustomSignInAuthKey = null
            isInProgressSign = false
            val errorMessage = "[resolveConflict] $conflictProviderType Success (not instance)"
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult =
                ResultAPI(0, ResultAPI.Code.Success, errorMessage)
            Android.runOnMainThread {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, calledMethod, customResult.toString())
                listener.onAuthV4ResolveConflict(customResult)
            }
        }
    }

    /**
     * Fetches profiles for the given ids and does not check isInProgressSign. The early failures
     * are posted to the main thread, but a network answer reaches the listener inside the
     * ProfileApi callback, on whatever thread that callback runs.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fPlayerInfo = this.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] Need AuthV4 setup first")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getProfile] Need AuthV4 setup first"
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        if (fPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        if (playerIdList == null) {
            val message = "[getProfile] player id list is null."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidPlayeridList,
                message
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        // An empty id list is still sent.
        AuthV4Network.ProfileApi.getPlayer(playerIdList) { result, profileInfoList ->
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4GetProfile(result, profileInfoList)
        }
    }

    /**
     * Opens the web sign-in screen. It is refused when a player is in memory or a serialized one
     * is stored; otherwise the device and app details, plus any stored agreed data, are passed as
     * JSON post data to the UI activity.
     */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            val message = "[showSignIn] Need AuthV4 setup first"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (isInProgressSign) {
            val message = "[showSignIn] Sign is already in progress"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        val mPlayerInfoSerialize = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        // A stored session and a session in memory both count as an existing sign-in.
        if (AuthV4.PlayerInfo.deserialize(mPlayerInfoSerialize) != null || this.playerInfo != null) {
            val message = "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-8, ResultAPI.Code.AuthV4SessionExist, message)
            return onSignInFinish(result, null, fApiName, listener)
        }

        isInProgressSign = true
        val mGlobalDeviceId = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val jsonPostData = JSONObject().putCI()
        val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // Stored agreed data that is not a JSON array is logged and sent as null instead of
        // failing the call.
        val jsonAgreedData = try {
            if(agreedDataString.isNullOrBlank()) null else JSONArray(agreedDataString)
        }
        catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }
        try {
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.put(HiveKeys.KEY_did, mGlobalDeviceId)
            jsonPostData.put(HiveKeys.KEY_sdk_version, "4.24.2.0")
            jsonPostData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            jsonPostData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            jsonPostData.put(HiveKeys.KEY_os, Platform.getPlatform())
            jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
            jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // JSONObject.NULL keeps the agreement key in the post data with a null value; putting
            // a plain null would remove the key.
            jsonPostData.put(HiveKeys.KEY_agreement, jsonAgreedData ?: JSONObject.NULL)
        } catch (e: Exception) {
            val message = "[showSignIn] invalid post data. $e"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message)
            return onSignInFinish(result, null, fApiName, listener)
        }

        // ShowSignInLifecycle builds the screen when the activity starts, and the sign-in result
        // comes from its delegate.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ShowSignInLifecycle(jsonPostData.toString(), fApiName, listener)
        )
    }

    /**
     * Opens the conflict screen. Each given map is matched to a player by its player_id: the
     * signed-in player's id fills the current slot, the conflict player's id fills the conflict
     * slot, and any other id is ignored. view_id is bs when both slots are filled, bind when only
     * the current slot is, and switch when only the conflict slot is.
     */
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fPlayerInfo = this.playerInfo
        val fRecentConflictPlayerInfo = this.recentConflictPlayerInfo
        val fRecentCustomAuthKey = this.recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            val message = "[showConflictSelection] Need AuthV4 setup first"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (isInProgressSign) {
            val message = "[showConflictSelection] Sign is already in progress"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (fPlayerInfo == null) {
            val message = "[showConflictSelection] Need sign in first."; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (fRecentConflictPlayerInfo == null) {
            val message = "[showConflictSelection] Conflict PlayerInfo is null."; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (currentPlayerData == null && conflictPlayerData == null) {
            val message = "[showConflictSelection] currentPlayerData, conflictPlayerData is null."; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        // A custom auth-key conflict keeps its provider in customProviderInfoData.
        val conflictProviderInfo = if (fRecentCustomAuthKey.isNullOrBlank()) fRecentConflictPlayerInfo.providerInfoData.values.firstOrNull() else fRecentConflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        if (conflictProviderInfo == null) {
            val message = "[showConflictSelection] Conflict ProviderInfo is null. "; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        val tempPt = conflictProviderInfo.providerType

        isInProgressSign = true
        val mGlobalDeviceId = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val jsonPostData = JSONObject().putCI()
        try {
            var jsonCurrentPlayerData: JSONObject? = null
            var jsonConflictPlayerData: JSONObject? = null
            if (currentPlayerData != null) {
                // player_id must be a Long. An Int, a missing key or any other type fails the cast
                // and ends in AuthV4JsonException below.
                val tempPlayerId = currentPlayerData["player_id"] as Long
                if (fPlayerInfo.playerId == tempPlayerId) jsonCurrentPlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
                else if (fRecentConflictPlayerInfo.playerId == tempPlayerId) jsonConflictPlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
            }
            // conflictPlayerData is matched after currentPlayerData, so if both carry the same id
            // the second map wins that slot. For example, with current player 100, conflict player
            // 200 and both maps carrying 100, only the current slot is filled and view_id is bind.
            if (conflictPlayerData != null) {
                val tempPlayerId = conflictPlayerData["player_id"] as Long
                if (fPlayerInfo.playerId == tempPlayerId) jsonCurrentPlayerData = Android.mapToJSON(conflictPlayerData) as JSONObject
                else if (fRecentConflictPlayerInfo.playerId == tempPlayerId) jsonConflictPlayerData = Android.mapToJSON(conflictPlayerData) as JSONObject
            }

            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.put(HiveKeys.KEY_did, mGlobalDeviceId)
            jsonPostData.put(HiveKeys.KEY_sdk_version, "4.24.2.0")
            jsonPostData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            jsonPostData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            jsonPostData.put(HiveKeys.KEY_os, Platform.getPlatform())
            jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
            jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // When no slot is filled, for example both maps carry 300 while the players are 100
            // and 200, this throws and the game gets AuthV4JsonException.
            when {
                jsonCurrentPlayerData != null && jsonConflictPlayerData != null -> jsonPostData.put(HiveKeys.KEY_view_id, "bs")
                jsonCurrentPlayerData != null && jsonConflictPlayerData == null -> jsonPostData.put(HiveKeys.KEY_view_id, "bind")
                jsonCurrentPlayerData == null && jsonConflictPlayerData != null -> jsonPostData.put(HiveKeys.KEY_view_id, "switch")
                else -> throw Exception("currentPlayerData and conflictPlayerData are invalid.")
            }
            // data lists the current player first, then the conflict player.
            val jsonData = JSONArray()
            if (jsonCurrentPlayerData != null) jsonData.put(jsonCurrentPlayerData)
            if (jsonConflictPlayerData != null) jsonData.put(jsonConflictPlayerData)
            jsonPostData.put(HiveKeys.KEY_data, jsonData)
        } catch (e: Exception) {
            if (com.galvivo.Configuration.getUseLog()) e.printStackTrace()
            val message = "[selectLogin] invalid post data: $e"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message)
            return onSignInFinish(result, null, fApiName, listener)
        }

        // The conflict provider's type goes to the screen together with the post data.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ShowConflictSelectionLifecycle(jsonPostData.toString(), tempPt, listener, fApiName)
        )
    }

    /**
     * Opens a profile page for playerId, which must be above 0, and the viewer must be signed in.
     * A player linked to the HIVE provider but with no userToken fetches the membership session
     * first, and the page is shown from that callback.
     */
    override fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showProfile] Need AuthV4 setup first")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showProfile] Need AuthV4 setup first"
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            }
            return
        }
        if (fPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            }
            return
        }
        if (playerId <= 0) {
            val message = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                message
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            }
            return
        }

        // 멤버십 인증 시 웹 세션 정보 필요
        val providerInfo = fPlayerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        val memberSessionId = AuthV4ProviderHive.userToken
        if (providerInfo != null && memberSessionId.isNullOrBlank()) {
            // The page is shown from the callback whatever the session fetch returns.
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(fPlayerInfo) {
                internalShowProfile(
                    fApiName = fApiName,
                    activity = HiveActivity.recentActivity,
                    playerInfo = fPlayerInfo,
                    targetPlayerId = playerId,
                    listener = listener
                )
            }
            return
        }

        internalShowProfile(
            fApiName = fApiName,
            activity = HiveActivity.recentActivity,
            playerInfo = fPlayerInfo,
            targetPlayerId = playerId,
            listener = listener
        )
    }

    //Lifecycles
    private class ShowSignInLifecycle(val jsonPostData: String, val fApiName: String, val listener: AuthV4.AuthV4SignInListener): OnActivityLifecycle.ActivityLifecycleCallback() {
        /**
         * Any activity result that reaches this lifecycle becomes ACTIVITY_RESULT_ERROR and goes
         * through onSignInFinish, which clears isInProgressSign. Posting keeps the report on the
         * main thread.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            mainLooperHandler.post {
                val result = ResultAPI(SignInError.ACTIVITY_RESULT_ERROR, ResultAPI.Code.AuthV4ActivityResultError, "[Error] onActivityResult in ShowConflictSelection.(Activity 가 null 이거나 이 전 Acitivy 의 사용자가 null 입니다.)")
                onSignInFinish(result, null, fApiName, listener)
            }
        }

        /**
         * The sign-in screen is built each time the activity restarts, from the same post data.
         */
        override fun onActivityRestart(activity: Activity) {
            val uiDelegate = ShowSignInDelegate(activity, this.jsonPostData, this.fApiName, listener)
            uiDelegate.show(jsonPostData)
        }
    }

    private class ShowConflictSelectionLifecycle(val jsonPostData: String, private val selectProviderType: AuthV4.ProviderType, val listener: AuthV4.AuthV4SignInListener, val fApiName: String): OnActivityLifecycle.ActivityLifecycleCallback() {
        /**
         * Same error handling as ShowSignInLifecycle, here for the conflict screen.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            mainLooperHandler.post {
                val result = ResultAPI(SignInError.ACTIVITY_RESULT_ERROR, ResultAPI.Code.AuthV4ActivityResultError, "[Error] onActivityResult in ShowConflictSelection.(Activity 가 null 이거나 이 전 Acitivy 의 사용자가 null 입니다.)")
                onSignInFinish(result, null, fApiName, listener)
            }
        }

        override fun onActivityRestart(activity: Activity) {
            // The conflict screen is rebuilt on restart with the post data and the conflict
            // provider type.
            val uiDelegate = ShowConflictSelectionDelegate(activity, jsonPostData, selectProviderType, listener, fApiName)
            uiDelegate.show(jsonPostData)
        }
    }

    /**
     * Builds the profile post data, including the player token and the HIVE user id and session,
     * and shows the Profile view in a UI activity with a clear background. Closing the view
     * reports to the listener and finishes the activity.
     */
    internal fun internalShowProfile(fApiName: String, activity: Activity, playerInfo: PlayerInfo, targetPlayerId: Long, listener: AuthV4ShowProfileListener) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val hiveProviderInfo = playerInfo.providerInfoData[ProviderType.HIVE]
        val hiveUserId = hiveProviderInfo?.providerUserId
        val userToken = AuthV4ProviderHive.userToken

        val jsonPostData = JSONObject()
        try {
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.put(HiveKeys.KEY_did, did)
            jsonPostData.put(HiveKeys.KEY_sdk_version, "4.24.2.0")
            jsonPostData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            jsonPostData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            jsonPostData.put(HiveKeys.KEY_os, Platform.getPlatform())
            jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
            jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            jsonPostData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
            jsonPostData.put(HiveKeys.KEY_authorization, playerInfo.playerToken)
            // With no HIVE provider entry the id is null, and org.json's put with a null value
            // drops the key instead of storing null; the same holds for a null session key.
            jsonPostData.put(HiveKeys.KEY_user_id, hiveUserId)
            jsonPostData.put(HiveKeys.KEY_session_key, userToken)
            jsonPostData.put(HiveKeys.KEY_is_ingame, "Y")
            jsonPostData.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
        } catch (e: Exception) {
            val msg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, msg)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, msg)
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            })
            return
        }
        val postData = jsonPostData.toString()

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(activity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val profile = Profile(targetPlayerId, postData, playerInfo)
                profile.closeListener = object: Profile.CloseListener {
                    override fun onClose(result: ResultAPI) {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                        listener.onAuthV4ShowProfile(result)
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                return profile.show(activity)
            }
        })
    }

    /**
     * Opens the inquiry screen, and a signed-in player is not required. A HIVE-linked player
     * without a membership session fetches one first through InquiryMembershipCallback.
     */
    override fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        val prevPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowInquiry(result)
            })
            return
        }

        val hiveProviderInfo = prevPlayerInfo?.providerInfoData?.get(ProviderType.HIVE)
        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (hiveProviderInfo != null && peppermintSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(prevPlayerInfo, InquiryMembershipCallback(methodName, listener))
            return
        }
        internalShowInquiry(methodName, listener)
    }

    /**
     * Adds the membership session, even a blank one, to HiveGraph's default data under peppermint,
     * then shows the Inquiry view in inquiry-only mode at the stored inquiry URL.
     */
    internal fun internalShowInquiry(fApiName: String, listener: AuthV4ShowInquiryListener) {
        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (peppermintSession != null) {
            HiveGraph.addDefaultData("peppermint", peppermintSession)
        }

        // Window extras for the UI activity: a clear background, and resizing when the keyboard
        // shows.
        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val inquiry = Inquiry()
                inquiry.isOnlyInquiry = true
                inquiry.peppermintUrl = Property.INSTANCE.getValue(AuthV4Keys.HIVE_INQUIRY_PEPPERMING_URL)
                inquiry.closeListener = object: Inquiry.CloseListener {
                    override fun onClose(isHiveListFinish: Boolean, errorCode: Int) {
                        var resultAPI: ResultAPI? = null
                        // Close codes map to results: 0 is success,
                        // ERROR_INQUIRY_PEPPERMING_NOT_FOUND gives AuthV4UnexpectedError, and any
                        // other code gives UnexpectedError. Each error result carries the code and
                        // isHiveListFinish.
                        if (errorCode == 0) {
                            resultAPI = ResultAPI(ResultAPI.STATE_SUCCESS)
                        } else {
                            if (errorCode == ProvisionError.ERROR_INQUIRY_PEPPERMING_NOT_FOUND.code) {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            } else {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            }
                        }
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "close inquiry. ${resultAPI.debugMessage}")

                        listener.onAuthV4ShowInquiry(resultAPI)
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                return inquiry.show(activity)
            }
        })
    }

    /**
     * Opens the user's own inquiries, which needs a membership session. With no session and no
     * HIVE provider entry, the game gets AuthV4ProviderNotSupportedMyInquiry; with a HIVE entry,
     * the session is fetched first through MyInquiryMembershipCallback.
     */
    override fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        val prevPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showMyInquiry] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showMyInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowMyInquiry(result)
            })
            return
        }

        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (peppermintSession.isNullOrBlank()) {
            val hiveProviderInfo = prevPlayerInfo?.providerInfoData?.get(ProviderType.HIVE)
            if (hiveProviderInfo != null) {
                AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(prevPlayerInfo, MyInquiryMembershipCallback(methodName, listener))
            } else {
                mainLooperHandler.post(Runnable {
                    val result = ResultAPI(-9, ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                    listener.onAuthV4ShowMyInquiry(result)
                })
            }
            return
        }

        internalShowMyInquiry(methodName, listener)
    }

    /**
     * Shows the stored my-inquiry URL in a web view inside the modal layout. Its close button
     * tears the web view down before reporting to the listener.
     */
    internal fun internalShowMyInquiry(fApiName: String, listener: AuthV4ShowMyInquiryListener) {
        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (peppermintSession != null) {
            HiveGraph.addDefaultData("peppermint", peppermintSession)
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "show my inquiry url: ${Property.INSTANCE.getValue(AuthV4Keys.HIVE_MY_INQUIRY_PEPPERMING_URL)}")
                val rootView = LayoutInflater.from(activity).inflate(R.layout.authv4_modal_content, null, false)
                val titleTextView = rootView.findViewById<TextView>(R.id.content_title)
                val titleCallbackButton = rootView.findViewById<ImageButton>(R.id.content_title_callback)
                val closeButton = rootView.findViewById<ImageButton>(R.id.content_title_close)
                val contentWebView = rootView.findViewById<WebView>(R.id.content_web_view)

                titleTextView.text = "나의 문의"
                titleCallbackButton.setVisibility(View.GONE)
                // Assigned below; until then the close button finishes the activity at once
                // without reporting.
                var destroyWebView: ((LoadingDialog) -> Unit)? = null
                closeButton.setOnClickListener(OnClickListener { view: View? ->
                    if (destroyWebView != null) {
                        // Each close press shows a new loading dialog and hands it to
                        // destroyWebView, which dismisses it.
                        destroyWebView?.invoke(HIVEWebViewUtil.showLoadingDialog(activity))
                    } else {
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                })


                // This dialog covers the first page load; onPageFinished or a main-frame error
                // dismisses it.
                val loadingDialog = HIVEWebViewUtil.showLoadingDialog(activity)
                // While the first load's dialog is showing, nothing is torn down or reported.
                destroyWebView = destroyWebView@{ closingDialog: LoadingDialog ->
                    if (loadingDialog.isShowing) {
                        closingDialog.dismiss()
                        return@destroyWebView
                    }

                    // The web view is torn down with the my-inquiry close predicate. onDestroy
                    // maps its code the same way the inquiry screen does and then finishes the
                    // activity.
                    HIVEWebViewUtil.destroyWebViewUrl(
                        contentWebView,
                        HIVEWebViewUtil.getMyInquiryClosePredicate(),
                        object: HIVEWebViewUtil.OnDestroyWebViewListener {
                            override fun onDestroy(errCode: Int, isHiveListFinish: Boolean) {
                                closingDialog.dismiss()

                                var resultAPI: ResultAPI? = null
                                if (errCode == 0) {
                                    resultAPI = ResultAPI(ResultAPI.STATE_SUCCESS)
                                } else {
                                    if (errCode == ProvisionError.ERROR_INQUIRY_PEPPERMING_NOT_FOUND.code) {
                                        resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4UnexpectedError,
                                            "isHiveListFinish: $isHiveListFinish, errorCode: $errCode",
                                            errCode.toString(), isHiveListFinish.toString())
                                    } else {
                                        resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.UnexpectedError,
                                            "isHiveListFinish: $isHiveListFinish, errorCode: $errCode",
                                            errCode.toString(), isHiveListFinish.toString())
                                    }
                                }

                                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "close my inquiry. $resultAPI")
                                listener.onAuthV4ShowMyInquiry(resultAPI)
                                activity?.setResult(Activity.RESULT_OK)
                                activity?.finish()
                            }
                        }
                    )
                }

                contentWebView.webViewClient = object: WebViewClient() {
                    // Set on a main-frame error, so a later page finish does not dismiss the
                    // loading dialog again.
                    private var isError = false
                    override fun onPageFinished(view: WebView?, url: String?) {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "page finished. url: $url")

                        if (!isError && loadingDialog.isShowing) {
                            loadingDialog.dismiss()
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Only main-frame errors end the screen; failed images or scripts are
                        // ignored. The error goes straight to the listener as AuthV4WebviewError.
                        if (request?.isForMainFrame == true) {
                            isError = true
                            loadingDialog.dismiss()
                            val resultAPI = ResultAPI(ResultAPI.STATE_ERROR,
                                ResultAPI.Code.AuthV4WebviewError, "receivedError. view: $view, error: $error",
                                error.toString())
                            LoggerImpl.w(AuthV4.TAG, "[showMyInquiry] webview error. $resultAPI")
                            listener.onAuthV4ShowMyInquiry(resultAPI)
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }
                    }
                }
                // The URL is the one onSetupFinish stored.
                contentWebView.loadUrl(Property.INSTANCE.getValue(AuthV4Keys.HIVE_MY_INQUIRY_PEPPERMING_URL))

                return rootView
            }
        })
    }
    /**
     * Opens the chatbot inquiry with the game's additionalInfo. As in showInquiry, a HIVE-linked
     * player without a membership session fetches one first through ChatbotMembershipCallback.
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        val prevPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showChatbotInquiry] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showChatbotInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowChatbotInquiry(result)
            })
            return
        }

        val hiveProviderInfo = prevPlayerInfo?.providerInfoData?.get(ProviderType.HIVE)
        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (hiveProviderInfo != null && peppermintSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(prevPlayerInfo, ChatbotMembershipCallback(methodName, additionalInfo, listener))
            return
        }
        internalShowChatbotInquiry(methodName, additionalInfo, listener)
    }

    /**
     * Same as internalShowInquiry, but in chatbot-only mode, with additionalInfo and the chatbot
     * URL.
     */
    internal fun internalShowChatbotInquiry(fApiName: String, additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener) {
        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (peppermintSession != null) {
            HiveGraph.addDefaultData("peppermint", peppermintSession)
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val inquiry = Inquiry()
                inquiry.isOnlyChatbot = true
                inquiry.additionalInfo = additionalInfo
                inquiry.peppermintUrl = Property.INSTANCE.getValue(AuthV4Keys.HIVE_CHATBOT_INQUIRY_PEPPERMINT_URL)
                inquiry.closeListener = object: Inquiry.CloseListener {
                    override fun onClose(isHiveListFinish: Boolean, errorCode: Int) {
                        var resultAPI: ResultAPI? = null
                        if (errorCode == 0) {
                            resultAPI = ResultAPI(ResultAPI.STATE_SUCCESS)
                        } else {
                            if (errorCode == ProvisionError.ERROR_INQUIRY_PEPPERMING_NOT_FOUND.code) {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            } else {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            }
                        }
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "close chatbot inquiry. ${resultAPI.debugMessage}")

                        listener.onAuthV4ShowChatbotInquiry(resultAPI)
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                return inquiry.show(activity)
            }
        })
    }

    /**
     * Shows the stored review URL in a web view. Any link the page follows closes the screen, and
     * a self_deactivate.do link first signs the user out. Each page finish reports success or
     * failure to the listener.
     */
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowTerms(result)
            })
            return
        }

        if (isInProgressTerms == true) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] is in progress.")
            // This answer comes synchronously on the caller's thread and is not posted.
            listener.onAuthV4ShowTerms(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showTerms] is in progress."))
            return
        }
        isInProgressTerms = true

        // An empty string is loaded when no review URL was stored.
        val reviewUrl = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL) ?: ""
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")

        HiveUiActivity.launch(HiveActivity.recentActivity, object : BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val rootView = LayoutInflater.from(activity).inflate(R.layout.authv4_modal_content, null, false)
                val contentWebView = rootView.findViewById<WebView>(R.id.content_web_view)
                val selfInactivateUrl = AuthV4Network.makeSelfInactivateUrl()

                contentWebView.webViewClient = object : WebViewClient() {
                    private var _isErrorOccurred = false
                    // Schedules the error flag to be set 1500 ms after a page start that has no
                    // URL; a later page start with a URL sets it back to false.
                    private var _delayIndicator = {
                        mainLooperHandler.postDelayed({
                            _isErrorOccurred = true
                        }, 1500)
                    }

                    // Returning false lets the web view load the link, while the activity is
                    // finished in every branch.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val uri = request?.url

                        LoggerImpl.d(AuthV4.TAG, "[showTerms] shouldOverrideUrlLoading uri: $uri")

                        if (uri != null) {
                            val host = uri.host ?: ""
                            val query = uri.query ?: ""
                            LoggerImpl.d(AuthV4.TAG, "[showTerms] webviewHost: $host, webviewQuery: $query")

                            // A query containing self_deactivate.do signs the user out through
                            // HIVEReleaseManager first, and the screen closes once the sign-out
                            // answers.
                            if (query.contains("self_deactivate.do") == true) {
                                val signOutListener = object : AuthV4SignOutListener {
                                    override fun onAuthV4SignOut(result: ResultAPI) {
                                        activity?.finish()
                                    }
                                }
                                HIVEReleaseManager.onSignOut(signOutListener, false)
                            } else {
                                activity?.finish()
                            }
                        } else {
                            activity?.finish()
                        }

                        return false
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        if (TextUtils.isEmpty(url) == false) {
                            _isErrorOccurred = false
                        } else {
                            _delayIndicator()
                        }
                        LoggerImpl.d(AuthV4.TAG, "[showTerms] onPageStarted. view: $view, url: $url")
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        LoggerImpl.d(AuthV4.TAG, "[showTerms] onPageFinished. view: $view, url: $url")
                        val titleTextView = rootView.findViewById<TextView>(R.id.content_title)

                        // Success needs no error flag, a non-empty page title, and a URL that is
                        // not the self-inactivate page; a null URL counts as failure. For example,
                        // a titled review page gives success and the screen stays open, while a
                        // page with no title gives an error and the screen closes.
                        if (!_isErrorOccurred && view?.title.isNullOrEmpty() == false && url?.contains(selfInactivateUrl) == false) {
                            val message = "Terms loading success. webview title: ${view?.title}, url: $url"
                            LoggerImpl.i(AuthV4.TAG, message)
                            var result = ResultAPI(ResultAPI.STATE_SUCCESS, message)
                            listener.onAuthV4ShowTerms(result)
                            titleTextView?.setText("약관 및 정책")
                        } else {
                            val errorMessage = "Failed to load terms. isErrorOccurred: $_isErrorOccurred, webview title: ${view?.title}, url: $url"
                            LoggerImpl.e(AuthV4.TAG, errorMessage)
                            val result = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4WebviewError, errorMessage)
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                            listener.onAuthV4ShowTerms(result)
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }
                    }
                }
                contentWebView?.loadUrl(reviewUrl)
                return rootView
            }

            // The terms screen is gone: the game may show it again.
            override fun onDestroy(activity: Activity) {
                // A destroy caused by a configuration change, such as rotation, keeps the flag
                // set, since the activity is recreated.
                if (!activity.isChangingConfigurations) isInProgressTerms = false
            }
        })
    }

    /**
     * Opens the adult confirmation view for a signed-in player when no sign operation is running.
     * A confirmed result signs the same player in again through HIVEReleaseManager before the game
     * is told.
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        if(listener == null) {
            LoggerImpl.e(AuthV4.TAG,"[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }
        if (AuthV4Impl.isSetup==false) {
            LoggerImpl.w(AuthV4.TAG, "[showAdultConfirm] need setup first")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4AdultConfirm(result)
            })
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.")
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[selectConflict] Sign is already in progress.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4AdultConfirm(result)
            })
            return
        }
        val playerInfo = AuthV4Impl.playerInfo
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Need sign in first.")
            val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4AdultConfirm(result)
            })
            return
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {

            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {

                val adultConfirm = AdultConfirm()
                adultConfirm.setAdultConfirmListener(object : AuthV4AdultConfirmListener {
                    override fun onAuthV4AdultConfirm(result: ResultAPI) {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                        // A null or failed confirmation is passed on as it is; only a success
                        // continues to the sign-in.
                        result?.isSuccess.also {
                            if(it==true) {
                                HIVEReleaseManager.onSignIn(playerInfo,listener = object:AuthV4SignInListener {
                                    override fun onAuthV4SignIn(signInResult: ResultAPI, playerInfo: PlayerInfo?) {
                                        // A failed sign-in replaces the confirmation result, while
                                        // a successful one passes the confirmation result through.
                                        listener.onAuthV4AdultConfirm(if (signInResult.isSuccess) result else signInResult)
                                        activity?.setResult(Activity.RESULT_OK)
                                        activity?.finish()
                                    }
                                })
                            } else {
                                listener.onAuthV4AdultConfirm(result)
                                activity?.setResult(Activity.RESULT_OK)
                                activity?.finish()
                            }
                        }
                    }
                })
               return adultConfirm.show(activity)
            }
        })
    }

    /**
     * Logs in with the given provider only to learn its account info. It needs setup but not a
     * signed-in player, and it does not touch isInProgressSign; CheckProviderLoginListener
     * delivers the result.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[checkProvider] Need AuthV4 setup first.")
            onCheckProviderFinish(ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first."), null, methodName, listener)
            return
        }

        if (providerType == null) {
            LoggerImpl.w(AuthV4.TAG, "[checkProvider] ProviderType is null.")
            onCheckProviderFinish(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null."), null, methodName, listener)
            return
        }

        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (providerAdapter == null) {
            LoggerImpl.w(AuthV4.TAG, "[checkProvider] this provider type is invalid. : $providerType")
            onCheckProviderFinish(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "[checkProvider] this provider type is invalid. : $providerType"), null, methodName, listener)
            return
        }

        // 제공자에 맞게 로그인을 해야한다.
        providerAdapter.login(CheckProviderLoginListener(providerAdapter, methodName, listener))
    }

    
    /**
     * Fetches the maintenance info from the server; isShow and the listener go to
     * CheckMaintenanceCallback.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (isSetup == false) {
            LoggerImpl.w(AuthV4.TAG, "[checkMaintenance] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkMaintenance] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4Maintenance(result, null)
            })
            return
        }

        AuthV4Network.Provision.getMaintenance(CheckMaintenanceCallback(isShow, methodName, listener))
    }

    /**
     * Checks the signed-in player against the blacklist. With isShow, a listed player sees the
     * dialog before the listener is called.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val clazz = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[checkBlacklist] Need AuthV4 setup first")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first")
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, clazz, result.toString())
                listener.onAuthV4Maintenance(result, null)
            }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[checkBlacklist] Need AuthV4 signIn first")
            mainLooperHandler.post {
                val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[checkBlacklist] Need AuthV4 signIn first")
                LoggerImpl.apiCallbackLog(AuthV4.TAG, clazz, result.toString())
                listener.onAuthV4Maintenance(result, null)
            }
            return
        }

        AuthV4Network.blacklist(
            this.playerInfo,
            checkBlacklistCallback(isShow, listener, clazz)
        )
    }

    /**
     * Fetches the GDPR policy for the player and calls callback when it is done, after showing the
     * policy if there is one to agree to.
     */
    internal fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(
            playerInfo,
            "GDPR",
            checkGDPRAgreementCallback(callback)
        )
    }

    /**
     * A null listener is logged and ignored, leaving the previous one in place;
     * setCheckProviderListener is the setter that accepts null.
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }
        checkProviderListener = listener
    }

    /**
     * Signs out, then clears the in-memory state whatever the sign-out result. For example, before
     * setup signOut answers AuthV4NotInitialized, and memoryReset still runs.
     */
    fun reset() {
        signOut(resetSignOutListener())
    }

    /**
     * Clears only in-memory state. The serialized player and other stored values stay, as does
     * recentCustomSignInAuthKey.
     */
    internal fun memoryReset() {
        isAutoSignIn = false
        isInProgressSign = false
        setPlayerInfo(null)
        recentConflictPlayerInfo = null
    }

    /**
     * Removes the five stored agreement values and writes once, so the agreement state reads as
     * empty afterwards.
     */
    fun resetAgreement() {
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_REVIEW_URL)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_AGREED_EVER)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN)
        Property.INSTANCE.writeProperties()
    }

    /**
     * Gets friends for FACEBOOK and VK only. The provider returns the friends' user ids, then a
     * background thread turns each one into a player id, one request at a time, and reports the
     * whole map.
     */
    fun getProviderFriendsList(
        providerType: ProviderType,
        listener: AuthV4ProviderFriendsListener?
    ) {
        val clazz = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo
        // The adapter is looked up before the checks, but a missing one is reported only after the
        // setup check.
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        val mUids = arrayListOf<String>()
        val idpMap = HashMap<String, Long>()

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[getProviderFriendsList] Need AuthV4 setup first.")
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, clazz, result.toString())
                listener.onGetProviderFriendsList(result, providerType, null)
            }
            return
        }

        if (provider == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] invalid ProviderType.")
            val result =
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "[getProviderFriendsList] invalid ProviderType.")
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, clazz, result.toString())
                listener.onGetProviderFriendsList(result, providerType, null)
            }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need sign in first.")
            val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[getProviderFriendsList] Need sign in first.")
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, clazz, result.toString())
                listener.onGetProviderFriendsList(result, providerType, null)
            }
            return
        }

        // Released by providerFriendsCallback once the friend list has come, success or not.
        val getProviderFriendsListLatch = CountDownLatch(1)

        when (providerType) {
            ProviderType.FACEBOOK, ProviderType.VK -> provider.getFriends(
                providerFriendsCallback(
                    mUids = mUids,
                    listener = listener,
                    providerType = providerType,
                    latch = getProviderFriendsListLatch
                )
            )
            else -> {
                // Other provider types are refused synchronously on the caller's thread.
                LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] try Other provider : Fail.")
                val resultAPI = ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getProviderFriendsList] try Other provider : Fail.")
                listener.onGetProviderFriendsList(
                    resultAPI,
                    providerType,
                    null
                )

                return
            }
        }

        // The waiting happens on its own thread, so the caller is not blocked.
        Thread {
            try {
                LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
                getProviderFriendsListLatch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // No friend ids means providerFriendsCallback has already reported, so the thread ends
            // without a second report.
            if (mUids.isNullOrEmpty()) {
                LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")
                return@Thread
            }

            // latch counts every lookup still to answer; for example, 3 ids start it at 3.
            // loopLatch lets the loop start the next lookup only after the previous one has
            // answered.
            val latch = CountDownLatch(mUids.size)
            AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)

            for (i in mUids.indices) {
                LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $i")
                LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")
                val mUid = mUids[i]
                AuthV4Network.getIdpUid(
                    playerInfo,
                    providerType,
                    mUid,
                    idpUidCallback(
                        mIdpMap = idpMap,
                        clazz = clazz,
                        latch = latch
                    )
                )

                // idpUidCallback counts loopLatch down, so each pass waits for its own lookup.
                try {
                    AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

                if (i < mUids.size) {
                    AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
                }
            }

            try {
                LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
                // Passed once all lookups have answered, so idpMap then holds every id that was
                // found.
                latch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            // The final result is called from this background thread and is not posted to the main
            // thread. Failed lookups are logged and left out of the map.
            listener.onGetProviderFriendsList(
                ResultAPI(),
                providerType,
                idpMap
            )
        }.start()
    }

    /**
     * Shows the device management module when it is present. Email verification is asked for when
     * ageGateU13 is set or the player is absent or a guest: no player gives null != false, which
     * is true, and a non-guest gives false.
     */
    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        val isEmailVerify = Configuration.ageGateU13 || playerInfo?.isGuest() != false
        (HiveModuleManager.getHiveModule(DeviceManagement::class.java.name) as? DeviceManagement)?.let {
            it.show(
                HiveActivity.recentActivity,
                HiveLifecycle.account,
                isEmailVerify,
                showDeviceManagementCallback(listener)
            )
        } ?: listener.onAuthV4ShowDeviceManagement(
            ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "HiveDeviceManagement"
            )
        )
    }

    /**
     * Requests a HiveTalkPlus login token for the player in memory, and this entry does not check
     * isSetup. With no player, the listener is called synchronously with AuthV4NeedSignIn and an
     * empty token.
     */
    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.i("[HiveTalkPlus] getHiveTalkPlusLoginToken")

        playerInfo?.run {
            AuthV4Network.getHiveTalkPlusLoginToken(
                this,
                talkPlusTokenCallback(listener)
            )
        } ?: run {
            LoggerImpl.w(AuthV4.TAG, "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session.")
            listener.onAuthV4GetHiveTalkPlusLoginToken(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[HiveTalkPlus] getHiveTalkPlusLoginToken - Does not exist session."
                ), ""
            )
        }
    }

    /**
     * Reads the provider's profile and uploads its name and image as the player's profile.
     * callback gets either the provider's error or the upload result.
     */
    internal fun uploadProfile(playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter, callback: (ResultAPI) -> Unit) {
        provider.getProfile(
            uploadProfileListener(
                provider = provider,
                playerInfo = playerInfo,
                callback = callback
            )
        )
    }

    /**
     * On success, marks setup done, stores the three customer-center URLs and tells HiveLifecycle
     * about the cached player. Success or failure, the setup listener is then called on the main
     * thread.
     */
    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?, cachedPlayerInfo: PlayerInfo?) {
        LoggerImpl.i(
            AuthV4.TAG,
            """
            [Setup. onSetupFinish]
            resultAPI : $resultAPI
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent()
        )

        printLogRefSDKVersion()

        if (resultAPI.isSuccess) {
            this.isAutoSignIn = isAutoSignIn
            isSetup = true
            // The customer-center pages, at the game's server.
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_INQUIRY_PEPPERMING_URL, UrlManager.CustomerCenter.inquiry)
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_MY_INQUIRY_PEPPERMING_URL, UrlManager.CustomerCenter.myInquiry)
            Property.INSTANCE.setValue(AuthV4Keys.HIVE_CHATBOT_INQUIRY_PEPPERMINT_URL, UrlManager.CustomerCenter.chatbot)

            // HiveLifecycle receives the configured providers and an account built from the cached
            // player, not the account that getAccountV4 builds.
            HiveLifecycle.onSetupFinished(
                ConfigurationImpl.providersFromHiveConfig,
                HiveLifecycle.HiveAccount().apply {
                    vidType = "v4"
                    vid = cachedPlayerInfo?.playerId.toString()
                    this.did = cachedPlayerInfo?.did
                    accessToken = cachedPlayerInfo?.playerToken
                },
                did
            )
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultAPI, isAutoSignIn, did, providerTypeList)
        }
    }

    /**
     * The maintenance exit codes also clear the in-memory state. Every failure reaches the setup
     * listener as not signed in, with no device id and no providers.
     */
    internal fun onSetupFail(resultApi: ResultAPI) {
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> {
                memoryReset()
            }
            else -> {
            }
        }

        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    /**
     * Three endings. A success with a player is completed by signInCoroutine; AuthV4NeedSignIn
     * signs out and then asks the game to sign in again; anything else clears the flag and posts
     * the result. A success with a null player takes the last path.
     */
    internal fun onSignInFinish(
        signInResult: ResultAPI,
        playerInfo: PlayerInfo?,
        fApiName: String,
        listener: AuthV4SignInListener?
    ) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $signInResult\nplayerInfo: $playerInfo")
        LoggerImpl.iR(
            AuthV4.TAG,
            "onSignInFinish - \nresult: $signInResult\nplayerInfo: ${playerInfo?.playerId}"
        )
        printLogRefSDKVersion()

        if (signInResult.isSuccess && playerInfo != null) {
            // Finish the successful sign-in on the main dispatcher
            CoroutineScope(Dispatchers.Main).launch {
                signInCoroutine(
                    playerInfo = playerInfo,
                    listener = listener,
                    signInResult = signInResult,
                    fApiName = fApiName
                )
            }
        } else if (signInResult.code == ResultAPI.Code.AuthV4NeedSignIn) {
            // Cleared first, since signOut refuses to run while the flag is set.
            isInProgressSign = false
            signOut(
                signOutCallback(
                    fApiName = fApiName,
                    listener = listener,
                    signInPlayerInfo = playerInfo
                )
            )
        } else {
            isInProgressSign = false
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
                listener?.onAuthV4SignIn(signInResult, playerInfo)
            }
        }
    }

    /**
     * Public setter for the pending conflict player that the conflict handlers read.
     */
    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }


    /**
     * A successful sign-out clears isAutoSignIn and tells HiveLifecycle; any result is then posted
     * to the listener, which may be null.
     */
    internal fun onSignOutFinish(
        result: ResultAPI,
        fApiName: String,
        listener: AuthV4.AuthV4SignOutListener?
    ) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        if (result.isSuccess) {
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    /**
     * 사용자 로그인에 정상적으로 응답을 받았을 경우에 불려진다.
     * @param connectResult 사용자 로그인에 응답 결과
     * @param conflictPlayer 인증 학살된 유저가 이미 존재하는 유저인 경우에 이전 유저에 대한 기본 정보를 담고 있다. 경우에 따라 빈 값이 전달되는 경우도 있다.
     * @param listener 로그인 결과를 전달하는 Callback
     * */
    internal fun onConnectFinish(
        connectResult: ResultAPI,
        conflictPlayer: AuthV4.PlayerInfo?,
        fApiName: String,
        listener: AuthV4.AuthV4ConnectListener?
    ) {
        LoggerImpl.iL(
            AuthV4.TAG, "onConnectFinish - " +
                    "\nresult: $connectResult" +
                    "\nconflictPlayer: $conflictPlayer"
        )
        LoggerImpl.iR(
            AuthV4.TAG, "onConnectFinish - \nresult: $connectResult" +
                    "\nconflictPlayer: ${conflictPlayer?.playerId}"
        )

        val playerInfo = this@AuthV4Impl.playerInfo

        // After a successful connect, the signed-in player's own profile is fetched first. The
        // connect result is delivered once that request answers, whatever it returns.
        if (connectResult.isSuccess && playerInfo != null) {
            val playerIdList = ArrayList<Long>()
            playerIdList.add(playerInfo.playerId)

            getProfile(
                playerIdList,
                object : AuthV4.AuthV4GetProfileListener {
                    override fun onAuthV4GetProfile(
                        result: ResultAPI,
                        profileInfoList: ArrayList<AuthV4.ProfileInfo>?
                    ) {
                        // The connect result is delivered once the profile request has finished
                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
                            listener?.onAuthV4Connect(connectResult, conflictPlayer)
                        }
                    }
                }
            )
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
                listener?.onAuthV4Connect(connectResult, conflictPlayer)
            }
        }
    }

    /**
     * Only posts the result to the listener on the main thread; disconnect itself handles the flag
     * and the provider maps.
     */
    internal fun onDisconnectFinish(
        result: ResultAPI,
        fApiName: String,
        listener: AuthV4.AuthV4DisconnectListener?
    ) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4Disconnect(result)
        }
    }

    /**
     * 플랫폼 제공사에 대한 정보를 전달한다.
     * 플랫폼 인증 지원이 가능한 플랫폼이더라도 기기에 따라 사용 불가능한 플랫폼이 제외된 값을 전달한다.
     * @param result 플랫폼 제공사에 대한 정보를 정상적으로 가지고 왔는지 판단해야 한다.
     * @param providerInfo 플랫폼 제공사에 대한 정보가 전달된다.
     * @param listener 플랫폼 제공사에 대한 정보를 전달하는 콜백
     * */
    internal fun onCheckProviderFinish(
        result: ResultAPI,
        providerInfo: AuthV4.ProviderInfo?,
        fApiName: String,
        listener: AuthV4.AuthV4CheckProviderListener?
    ) {
        LoggerImpl.iL(
            AuthV4.TAG, "onConnectFinish - \nresult: $result" +
                    "\nproviderInfo: $providerInfo"
        )
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish")
        // The provider info, possibly null, goes to onDeviceProviderInfo on the main thread.
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    /**
     * A null list leaves the configured Facebook permissions as they are.
     */
    fun setFacebookPermission(permission: List<String>?) {
        permission?.let {
            com.galvivo.core.Configuration.setFacebookPermissionList(permission)
        }
    }

    /**
     * Ends setup as canceled. AuthV4CancelDialog is not one of onSetupFail's exit codes, so the
     * in-memory state is kept.
     */
    fun onSetupCanceled() {
        onSetupFail(
            ResultAPI(
                -6,
                ResultAPI.Code.AuthV4CancelDialog,
                ""
            )
        )
    }

    /**
     * Turns the maintenance info into the dialog model, mapping the main action and each extra
     * button's action. No extra buttons gives null rather than an empty list.
     */
    fun getMaintenanceModel(
        authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo,
        htmlMessage: String,
        maintenanceDialogType: MaintenanceDialog.MaintenanceDialogType
    ): MaintenanceDialog.MaintenanceModel {
        val action = getMaintenanceActionType(authV4MaintenanceInfo.action)
        val exb: MutableList<MaintenanceDialog.MaintenanceExtraButton> =
            arrayListOf()
        val exButtons = authV4MaintenanceInfo.exButtons
        if (exButtons != null) {
            for (e in exButtons) {
                exb.add(
                    MaintenanceDialog.MaintenanceExtraButton(
                        getMaintenanceActionType(e.action),
                        e.url,
                        e.button
                    )
                )
            }
        }
        return MaintenanceDialog.MaintenanceModel(
            authV4MaintenanceInfo.title, authV4MaintenanceInfo.message, htmlMessage,
            authV4MaintenanceInfo.button, action, authV4MaintenanceInfo.url, authV4MaintenanceInfo.remainingTime,
            authV4MaintenanceInfo.customerButton, authV4MaintenanceInfo.customerLink, authV4MaintenanceInfo.startDate,
            authV4MaintenanceInfo.endDate, if (exb.isEmpty()) null else exb, maintenanceDialogType
        )
    }

    /**
     * One-to-one mapping. Because this when covers every enum value as an expression, it must gain
     * a branch whenever the enum gains a value.
     */
    private fun getMaintenanceActionType(type: AuthV4.AuthV4MaintenanceActionType): MaintenanceDialog.MaintenanceActionType {
        return when (type) {
            AuthV4.AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceDialog.MaintenanceActionType.UNDEFINED
            AuthV4.AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceDialog.MaintenanceActionType.TIMEOVER
            AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
            AuthV4.AuthV4MaintenanceActionType.EXIT -> MaintenanceDialog.MaintenanceActionType.EXIT
            AuthV4.AuthV4MaintenanceActionType.DONE -> MaintenanceDialog.MaintenanceActionType.DONE
        }
    }

    /**
     * Logs on a new default-dispatcher coroutine, so callers never wait for it.
     */
    private fun printLogRefSDKVersion() {
        CoroutineScope(Dispatchers.Default).launch {
            LoggerImpl.iL(AuthV4.TAG, "printLogRefSDKVersion")
        }
    }

    /**
     * Setup's steps in order: the configuration file, the emulator check, the game's metadata and
     * blocked countries, the terms, the download report and the providers the game offers. A
     * failing step ends setup through onSetupFail; the saved player decides auto sign-in.
     */
    private suspend fun runSetup(setupListener: AuthV4.AuthV4SetupListener?) {
        // Test and set in one synchronized block. A second call while the first is running sees
        // true and is answered with AuthV4InProgress; it neither replaces the listener nor clears
        // the flag, since the finally block below is never reached.
        if (synchronized(this) { isInProgressSetup.also { isInProgressSetup = true } }) {
            val message = "[Setup] Setup is already in progress."
            LoggerImpl.w(TAG, message)
            mainLooperHandler.post { setupListener?.onAuthV4Setup(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, message), false, null, null) }
            return
        }
        // Stored only for an accepted run, so onSetupFail and onSetupFinish report to this caller.
        internalAuthV4SetupListener = setupListener
        try {
            // Each failing step reports through onSetupFail and returns, and the finally block
            // still clears isInProgressSetup so setup can be tried again.
            if (!ConfigurationImpl.parseXmlConfigurationFile()) {
                onSetupFail(ResultAPI(-1, ResultAPI.Code.AuthInvalidConfigurationXml, "parse error - check configuration xml file"))
                return
            }
            checkEmulator()
            // The device id comes from the server once and is kept; every later call carries it.
            if (Property.INSTANCE.getValue(AuthV4Keys.DID).isNullOrBlank()) {
                val getDid = Protocol { GetDid() }
                    .setParam(HiveKeys.KEY_api, "get_did")
                    .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    .setParam(HiveKeys.KEY_android_id, Android.getAndroidId())
                    .request().response
                // optString yields an empty string for a missing did, which is treated as a
                // failure like a failed request.
                val did = getDid.contentJSONObject.optString("did")
                if (!getDid.isSuccess || did.isBlank()) {
                    onSetupFail(ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, "[Setup] get did failed: ${getDid.error}"))
                    return
                }
                Property.INSTANCE.setValue(AuthV4Keys.DID, did)
                Property.INSTANCE.writeProperties()
            }
            // The metadata goes into Configuration before the blocked-country step reads the same
            // triple.
            val metadata = AuthV4Network.Provision.getMetadataInitInteraction()
            setMetadataToConfiguration(metadata)
            // A false answer ends setup here without onSetupFinish. For a failed metadata request,
            // processProvisionBlockedCountry has already called onSetupFail.
            if (!processProvisionBlockedCountry(metadata)) return
            if (!processAgreementWithMaintenance(AuthV4Network.Provision.getAgreement())) return
            // The download report cannot fail setup.
            requestProvisionDownload()
            val (idpResult, _, providerTypeList) = AuthV4Network.idp()
            if (idpResult.isFailure) {
                onSetupFail(idpResult)
                return
            }
            // The provider list replaces idpList only after the request has succeeded.
            idpList = providerTypeList
            AuthV4Verifier.startSession()
            // A saved player decides isAutoSignIn and is passed on as the cached player.
            val savedPlayer = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
            onSetupFinish(ResultAPI(), savedPlayer != null, Property.INSTANCE.getValue(AuthV4Keys.DID), providerTypeList, savedPlayer)
        } finally {
            synchronized(this) { isInProgressSetup = false }
        }
    }

    /** No terms to show: setup goes on. */
    private fun onAgreementNotShowFinish(cont: CancellableContinuation<in Boolean>) {
        // Skips a continuation that was already cancelled.
        if (cont.isActive) cont.resume(true)
    }

    /**
     * Finishes a successful sign-in: the player is kept, on the device too, its terms and set info
     * go to the server, then the game is told.
     */
    private suspend fun signInCoroutine(playerInfo: PlayerInfo, listener: AuthV4SignInListener?, signInResult: ResultAPI, fApiName: String) {
        // The player is stored on the device before anything else, so a later AUTO sign-in finds
        // it even when the reports below do not complete.
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfo.serialize())
        Property.INSTANCE.writeProperties()
        setPlayerInfo(playerInfo)
        // Both reports run on the IO dispatcher, one after the other, and the game hears nothing
        // until both return.
        withContext(ioDispatcher) {
            AuthV4Network.Provision.agreementDetermineBasePlayer(playerInfo)
            AuthV4Network.Provision.addSetInfo(playerInfo)
        }
        // The flag stays set through the reports, so no other sign operation can start before the
        // game is told.
        isInProgressSign = false
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
        listener?.onAuthV4SignIn(signInResult, playerInfo)
    }

    /** The saved session was refused: once signed out, the game is told to sign in again. */
    private fun signOutCallback(fApiName: String, listener: AuthV4SignInListener?, signInPlayerInfo: PlayerInfo?) = AuthV4SignOutListener {
        // The sign-out result is not looked at; the game always gets AuthV4NeedSignIn, together
        // with the player from the refused sign-in.
        val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[SignIn] Need sign in again.")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignIn(result, signInPlayerInfo)
        }
    }

    private fun resetSignOutListener() = AuthV4SignOutListener { memoryReset() }

    /** With isShow a blacklisted player sees the notice first; the game then gets the answer. */
    private fun checkBlacklistCallback(isShow: Boolean, listener: AuthV4MaintenanceListener, clazz: String) =
        { result: ResultAPI, blacklist: Blacklist?, maintenanceInfo: AuthV4.AuthV4MaintenanceInfo? ->
            val answer = AuthV4MaintenanceListener { _, _ ->
                mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, clazz, result.toString())
                    // The maintenance info reaches the game as a one-item list, or as null when
                    // there is none.
                    listener.onAuthV4Maintenance(result, maintenanceInfo?.let { arrayListOf(it) })
                }
            }
            if (isShow && blacklist != null && maintenanceInfo != null) {
                // The dialog's own answer is ignored; answer reports the original check result.
                with(AuthV4Network) { blacklist.response.showBlacklistDialog(result, answer) }
            } else {
                answer.onAuthV4Maintenance(result, null)
            }
        }

    /** A GDPR policy to agree to is shown in the SDK's web view; the callback runs when it closes, or at once. */
    private fun checkGDPRAgreementCallback(callback: () -> Unit) = { result: ResultAPI, getPolicy: GetPolicy? ->
        val url = getPolicy?.response?.url
        if (result.isSuccess && getPolicy?.response?.isPolicy == true && !url.isNullOrBlank()) {
            // The policy page opens in a UI activity, and either way of closing it runs callback.
            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    AuthV4TermsView(activity, url, object : AuthV4WebView.AuthV4WebViewListener {
                        override fun onWebViewFinish(scheme: String?) = finish(activity)
                        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) = finish(activity)
                    }).show()
                }

                // The activity is finished before callback runs.
                private fun finish(activity: Activity) {
                    activity.finish()
                    callback()
                }
            })
        } else {
            // With no policy to agree to, a blank URL or a failed request, callback runs at once.
            callback()
        }
    }

    /** The provider's friends: their user ids, for the player ids looked up next. */
    private fun providerFriendsCallback(mUids: ArrayList<String>, listener: AuthV4ProviderFriendsListener, providerType: ProviderType, latch: CountDownLatch) =
        AuthV4ProviderAdapter.ProviderFriendsListener { result, friendUserIds ->
            if (result.isSuccess) friendUserIds?.let { mUids.addAll(it) }
            // A failure reports null, and a success with no friends reports an empty map; in both
            // cases the background thread then ends without a second report.
            if (result.isFailure || mUids.isEmpty()) listener.onGetProviderFriendsList(result, providerType, if (result.isSuccess) HashMap() else null)
            // Counted down in every case, so the waiting thread is always released.
            latch.countDown()
        }

    /** One friend's player id has come: it joins the map, and the next lookup may go. */
    private fun idpUidCallback(mIdpMap: HashMap<String, Long>, clazz: String, latch: CountDownLatch): (ResultAPI, GetIdpUid?, HashMap<String, Long>?) -> Unit =
        { result, _, resultData ->
            if (result.isSuccess) resultData?.let { mIdpMap.putAll(it) } else LoggerImpl.w(AuthV4.TAG, "[$clazz] getIdpUid : $result")
            latch.countDown()
            AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()
        }

    /**
     * Posts the module's result to the main thread.
     */
    private fun showDeviceManagementCallback(listener: AuthV4ShowDeviceManagementListener): (ResultAPI) -> Unit = { result ->
        mainLooperHandler.post { listener.onAuthV4ShowDeviceManagement(result) }
    }

    /**
     * A null token becomes an empty string.
     */
    private fun talkPlusTokenCallback(listener: AuthV4GetHiveTalkPlusLoginTokenListener): (ResultAPI, String?) -> Unit = { result, token ->
        mainLooperHandler.post { listener.onAuthV4GetHiveTalkPlusLoginToken(result, token ?: "") }
    }

    /** The provider's profile (name and picture) goes up as the player's profile. */
    private fun uploadProfileListener(provider: AuthV4ProviderAdapter, playerInfo: PlayerInfo, callback: (ResultAPI) -> Unit) =
        AuthV4ProviderAdapter.ProviderProfileListener { result, profileName, profileImageUrl ->
            if (result.isFailure) {
                // A failed profile read is passed on, and nothing is uploaded.
                callback(result)
            } else {
                // A missing name or image URL is sent as an empty string.
                AuthV4Network.ProfileApi.upload(playerInfo, provider.idpType.value, profileImageUrl ?: "", profileName ?: "") { uploadResult, _ -> callback(uploadResult) }
            }
        }

    fun onStart(activity: Activity) {
        // nothing
    }

    fun onStop(activity: Activity) {
        // nothing
    }

    /**
     * @hide
     * */
    class Agreement : DataModel, Parcelable {
        /**
         * @hide
         */
        var did: String? = null

        /**
         * @hide
         */
        var country: String? = null

        /**
         * @hide
         */
        var show = false

        /**
         * @hide
         */
        var VIEWMODE: ViewMode? = null

        /**
         * @hide
         */
        var type: String? = null

        /**
         * @hide
         */
        var url: String? = null

        /**
         * @hide
         */
        var groupCode: String? = null

        /**
         * @hide
         */
        var version = 0

        /**
         * @hide
         */
        var reviewUrl: String? = null

        /**
         * @hide
         */
        var scheme: String? = null

        /**
         * @hide
         */
        var agreementExUrl: String? = null

        /**
         * @hide
         */
        var parameter: Map<String, String>? = null

        /**
         * @hide
         */
        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?
        ) {
            // processAgreement uses this form with an empty did; agreementExUrl stays null.
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        /**
         * @hide
         */
        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?,
            agreementExUrl: String?
        ) {
            // Same as the form above, plus agreementExUrl.
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        /**
         * @hide
         */
        constructor(`in`: Parcel) {
            // Rebuilds the object from a parcel written by writeToParcel.
            readFromParcel(`in`)
        }

        /**
         * @hide
         */
        enum class ViewMode(val value: String) {
            /**
             * @hide
             */
            REQUIRE("require"),

            /**
             * @hide
             */
            OPTION("option");

            /**
             * Filled once from values(), so getViewMode maps "require" to REQUIRE and "option" to
             * OPTION; null or any other text gives null.
             */
            companion object {
                /**
                 * @hide
                 */
                private val map = HashMap<String, ViewMode>()

                /**
                 * @hide
                 */
                fun getViewMode(key: String?): ViewMode? {
                    return map[key]
                }

                /**
                 * @hide
                 */
                init {
                    for (viewMode in values()) {
                        map[viewMode.value] = viewMode
                    }
                }
            }
        }

        /**
         * @hide
         */
        override fun describeContents(): Int {
            // The parcel holds no file descriptors.
            return 0
        }

        /**
         * @hide
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            // The field order must match readFromParcel exactly. agreementExUrl and parameter are
            // not written, so a parceled copy comes back with both null.
            out.writeString(did)
            out.writeString(country)
            out.writeInt(if (show) 1 else 0)
            // VIEWMODE travels as its text value and is mapped back by getViewMode.
            out.writeString(if (VIEWMODE != null) VIEWMODE!!.value else null)
            out.writeString(type)
            out.writeString(url)
            out.writeString(groupCode)
            out.writeInt(version)
            out.writeString(reviewUrl)
            out.writeString(scheme)
        }

        private fun readFromParcel(`in`: Parcel) {
            did = `in`.readString()
            country = `in`.readString()
            // show travels as 1 or 0.
            show = `in`.readInt() == 1
            VIEWMODE = ViewMode.getViewMode(`in`.readString())
            type = `in`.readString()
            url = `in`.readString()
            groupCode = `in`.readString()
            version = `in`.readInt()
            reviewUrl = `in`.readString()
            scheme = `in`.readString()
        }

        /**
         * @hide
         */
        override fun toString(): String {
            // Lists only the parceled fields; agreementExUrl and parameter are left out.
            return StringBuilder().append("Agreement : \n")
                .append("  did: ").append(did).append("\n")
                .append("  country: ").append(country).append("\n")
                .append("  show: ").append(show).append("\n")
                .append("  VIEWMODE: ").append(VIEWMODE).append("\n")
                .append("  type: ").append(type).append("\n")
                .append("  url: ").append(url).append("\n")
                .append("  groupCode: ").append(groupCode).append("\n")
                .append("  version: ").append(version).append("\n")
                .append("  reviewUrl: ").append(reviewUrl).append("\n")
                .append("  scheme: ").append(scheme).append("\n").toString()
        }

        /**
         * @hide
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {

            /**
             * Parcelable creator through which Agreement objects are rebuilt from a parcel.
             */
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }

        }
    }
}
