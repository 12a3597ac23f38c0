package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.permission.PermissionImpl
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity

import java.util.ArrayList
import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {
    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    var isSetup = false
        internal set
    internal var isInProgressSetup = false
    internal var isInProgressSign = false
    internal var isInProgressTerms = false
    var isAutoSignIn = false
        internal set

    internal val defaultDispatcher = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher = Dispatchers.IO + SupervisorJob()
    private val setupScope = CoroutineScope(defaultDispatcher)

    internal var internalAuthV4SetupListener: AuthV4.AuthV4SetupListener? = null

    private var playerInfo: AuthV4.PlayerInfo? = null
    private var idpList: ArrayList<AuthV4.ProviderType> = ArrayList()
    private var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null

    internal var recentCustomSignInAuthKey: String? = null
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * The field is assigned first because getAccountV4 reads it; each change is pushed to
     * HiveLifecycle at once.
     */
    internal fun setPlayerInfo(value: AuthV4.PlayerInfo?) {
        playerInfo = value
        HiveLifecycle.setAccount(getAccountV4())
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

    internal fun getAccountV4(): HiveLifecycle.HiveAccount {
        val hiveAccount = HiveLifecycle.HiveAccount()

        if (isSetup) {
            hiveAccount.vidType = "v4"
            playerInfo?.run {
                // A player id of 0 is treated as "no player", so vid is sent as null rather than
                // "0".
                hiveAccount.vid = if (playerId == 0L) null else playerId.toString()
                hiveAccount.accessToken = playerToken
                hiveAccount.did = did

                (providerInfoData[AuthV4.ProviderType.HIVE] as AuthV4.ProviderInfo?)?.run {
                    hiveAccount.uid = providerUserId
                    hiveAccount.uidSession = AuthV4ProviderHive.getUserToken()
                }

                // A blank uid clears the session as well, so a uid session is never reported
                // without a uid.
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
        PermissionImpl.requestPermissionViewData(AuthV4RequestPermissionViewDataListener(LoggerImpl.getCallMethodName(2), listener))
    }

    /**
     * This returns immediately. Setup runs on the default dispatcher under a SupervisorJob, so one
     * failing setup does not cancel other jobs in the scope.
     */
    fun setup(setupListener: AuthV4.AuthV4SetupListener?) {
        setupScope.launch {
            runSetup(setupListener)
        }
    }

    /**
     * The last detected emulator name and cause are kept in Property, and analytics are sent only
     * when the result differs from the stored one. If nothing was stored and nothing is detected,
     * no log is sent.
     */
    internal fun checkEmulator() {
        val lastEmulatorDetector = Property.INSTANCE.getValue("EmulatorDetector", "")
        val lastEmulatorCause = Property.INSTANCE.getValue("EmulatorCause", "")

        val currentActivity = HiveActivity.recentActivity
        val emulatorDetector = EmulatorDetector(currentActivity)

        try {
            val emulatorInfo = emulatorDetector.checkEmulator()

            // Only when logging is on, the cause is copied to the clipboard and the name is
            // toasted. Both are posted to the main thread because Toast needs it.
            if (null != emulatorInfo && Configuration.getUseLog()) {
                Android.runOnMainThread {
                    Android.copyToClipboard(currentActivity, "EmulatorDetector", emulatorInfo.cause)
                    Toast.makeText(currentActivity, emulatorInfo.emulatorName, Toast.LENGTH_LONG).show()
                }
            }

            if (lastEmulatorDetector.isEmpty() && null != emulatorInfo) {
                val detectEmulatorDetector = emulatorInfo.emulatorName
                val detectEmulatorCause = emulatorInfo.cause

                Property.INSTANCE.setValue("EmulatorDetector", detectEmulatorDetector)
                Property.INSTANCE.setValue("EmulatorCause", detectEmulatorCause)

                AnalyticsImpl.sendClientEmulatorBaseDataLog(detectEmulatorDetector, detectEmulatorCause)
            } else if (lastEmulatorDetector.isNotEmpty() && null == emulatorInfo) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(lastEmulatorDetector, "")
                Property.INSTANCE.setValue("EmulatorDetector", lastEmulatorDetector)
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

    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")
        // The check result is saved only after a successful request, so a failed request leaves
        // the check open for a later call.
        if (AuthV4Verifier.checkDownload(true)) {
            if ((AuthV4Network.Provision.addDownload().request() as AddDownload).response.isSuccess) {
                AuthV4Verifier.saveCheckDownloadResult(true)
            }
        }
    }

    internal fun requestNoticePopupSettleBill(noticeType: Int) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill]")
        // This is fire-and-forget on a plain thread; the outcome is only logged and nothing waits
        // for it.
        Thread {
            AuthV4Network.Provision.noticePopupSettleBill(noticeType).run {
                when (isSuccess) {
                    true -> LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] success")
                    else -> LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] failed, $this")
                }
            }
        }.start()
    }

    internal fun setMetadataToConfiguration(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) {
        val (result, interaction, _) = triple
        val response = interaction.response

        // On a failed result the configuration is left as it was. A missing timezone becomes an
        // empty JSONObject.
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
     * This suspends until any maintenance dialogs are dismissed. It resumes true to continue
     * setup, or false after onSetupFail has reported the error. The isActive checks skip resuming
     * a continuation that is no longer active.
     */
    internal suspend fun processProvisionBlockedCountry(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>) = suspendCancellableCoroutine<Boolean> { cont ->
        val (result, interaction, maintenanceInfoList) = triple
        val response = interaction.response

        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")

            if (maintenanceInfoList.isNotEmpty()) {
                // Maintenance entries are shown starting at index 0 on the main looper; the
                // dismiss listener resumes cont.
                mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList, AuthV4MaintenanceDismissListener(cont)))
            } else if (cont.isActive) {
                cont.resume(true)
            }
        } else {
            LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : $response")
            LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")
            onSetupFail(result)
            if (cont.isActive) {
                cont.resume(false)
            }
        }
    }

    /**
     * This branches on response.isSuccess; the ResultAPI in the triple is not read. A failed
     * response still goes through processAgreement, which then finishes without UI.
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
            processAgreement(response, cont)
        }
    }

    /**
     * The index is read only when the runnable runs, and it must be within maintenanceInfoList at
     * that time.
     */
    internal fun createMaintenanceRunnable(index: Int, maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>, listener: MaintenanceDialog.OnDismissListener): Runnable {
        LoggerImpl.i(AuthV4.TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")

        return Runnable {
            AppUpdate.launchAppUpdateFlow(
                AppUpdate.appUpdateType(maintenanceInfoList[index]),
                AuthV4MaintenanceUpdateCallback(maintenanceInfoList, index, listener))
        }
    }

    internal fun processAgreement(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse, cont: CancellableContinuation<in Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")

        // Only a non-blank review URL overwrites the stored one and is persisted; a blank one
        // keeps the earlier value.
        if (!responseProvisionGetAgreement.reviewUrl.isBlank()) {
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_REVIEW_URL, responseProvisionGetAgreement.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        val agreedJson = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)

        // A missing value counts as "false". toBoolean is true only for "true", ignoring case.
        val agreedEverString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        // The stored agreement state is read but does not affect this flow
        val agreedJsonBlank = agreedJson?.isBlank()
        val agreedEver = agreedEverString.toBoolean()

        responseProvisionGetAgreement.run {
            if (isSuccess) {
                val agreements = arrayListOf<Agreement>()
                agreementJsonArray?.run {
                    // Entries are parsed one by one. Non-object entries are skipped, and an entry
                    // whose parsing throws is logged and dropped without affecting the others.
                    for (i in 0 until length()) {
                        optJSONObject(i)?.run {
                            try {
                                val eachAgreementShow = optBoolean("show")
                                // An unknown or missing view_mode falls back to OPTION. A missing
                                // version becomes -1.
                                val eachAgreementViewMode = Agreement.ViewMode.getViewMode(optString("view_mode")) ?: Agreement.ViewMode.OPTION
                                val eachAgreementType = optString("type")
                                if (eachAgreementType.isNullOrBlank()) throw Exception("invalid agreement type: $eachAgreementType")
                                val eachAgreementUrl = optString("url")
                                val eachAgreementGroupCode = optString("group_code")
                                val eachAgreementVersion = optInt("version", -1)
                                val eachReviewUrl = optString("review_url")
                                val scheme = optString("scheme")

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
                            // An entry is shown if it is flagged show and has a URL, or if it has
                            // any scheme, even when show is false.
                            if ((it.show && it.url.isNullOrBlank().not()) || it.scheme.isNullOrBlank().not()) {
                                add(it)
                            }
                        }
                    }
                    // Every path ends by handing cont to either AgreementLifecycle or
                    // onAgreementNotShowFinish, so the caller's suspension is always ended by one
                    // of them.
                    if (showableAgreements.isNotEmpty()) {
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
}
