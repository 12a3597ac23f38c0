package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Part of the AuthV4Impl object: blacklist check, provider friends lookup, device management,
// Talk Plus token, setup and sign-in completion.
// Used here, declared in other parts of this object:
//   internal fun setPlayerInfo(value: AuthV4.PlayerInfo?)
//   @Synchronized fun signOut(listener: AuthV4.AuthV4SignOutListener)
//   private fun printLogRefSDKVersion()
object AuthV4Impl : HiveAuthV4 {
    internal val mainLooperHandler = Handler(Looper.getMainLooper())
    private var checkProviderListener: AuthV4CheckProviderListener? = null
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null
    private var playerInfo: PlayerInfo? = null
    internal var isSetup = false
    internal var isAutoSignIn = false
    internal var isInProgressSign = false
    internal var recentConflictPlayerInfo: PlayerInfo? = null

    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        // Captured up front because the posted callbacks run later on the main looper, when the
        // caller is no longer on the stack.
        val clazz = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo

        // A null listener returns silently; there is nothing to report to.
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        // Setup is checked before sign-in, so an uninitialized SDK reports -7 even when no player
        // exists.
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[checkBlacklist] Need AuthV4 setup first")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkBlacklist] Need AuthV4 setup first")
            // Results are posted to the main looper so the listener always runs on the UI thread.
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

    internal fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        // Requests the "GDPR" policy for this player; callback is run by
        // checkGDPRAgreementCallback.
        AuthV4Network.getPolicy(
            playerInfo,
            "GDPR",
            checkGDPRAgreementCallback(callback)
        )
    }

    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }
        checkProviderListener = listener
    }

    fun reset() {
        signOut(resetSignOutListener())
    }

    /**
     * Clears in-memory session state only; nothing is removed from Property here.
     */
    internal fun memoryReset() {
        isAutoSignIn = false
        isInProgressSign = false
        setPlayerInfo(null)
        recentConflictPlayerInfo = null
    }

    fun resetAgreement() {
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_REVIEW_URL)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_AGREED_EVER)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN)
        // The five removals are persisted together by this one write.
        Property.INSTANCE.writeProperties()
    }

    fun getProviderFriendsList(
        providerType: ProviderType,
        listener: AuthV4ProviderFriendsListener?
    ) {
        val clazz = LoggerImpl.getCallMethodName(2)
        val playerInfo = this.playerInfo
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        val mUids = arrayListOf<String>()
        val idpMap = HashMap<String, Any>()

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

        // An unknown provider type is reported as a missing library (-13), the same code used when
        // the device management module is absent.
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
                // This result is delivered directly on the calling thread, unlike the guard
                // failures above, which are posted to the main looper.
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

        // Worker thread because it blocks on latches: first until the friend UIDs are collected,
        // then on each lookup, and finally for all lookups to finish. The listener is called from
        // this thread, not from the main looper.
        Thread {
            try {
                LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
                getProviderFriendsListLatch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            if (mUids.isNullOrEmpty()) {
                LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")
                return@Thread
            }

            // One count per friend UID. Three UIDs give a count of 3, and the final await holds
            // until every idpUidCallback has counted down.
            val latch = CountDownLatch(mUids.size)
            // Each getIdpUid waits on loopLatch before the next is sent, so lookups go one at a
            // time. A fresh latch is installed after every wait.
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
                latch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            listener.onGetProviderFriendsList(
                ResultAPI(),
                providerType,
                idpMap
            )
        }.start()
    }

    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        // Email verification is on for under-13 age gating and also when no player is signed in.
        // The != false test treats a null playerInfo like a guest.
        val isEmailVerify = Configuration.ageGateU13 || playerInfo?.isGuest != false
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

    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.i("[HiveTalkPlus] getHiveTalkPlusLoginToken")

        // The fallback runs when no player is signed in; it answers on the caller's thread with an
        // empty token.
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

    internal fun uploadProfile(playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter, callback: (ResultAPI) -> Unit) {
        provider.getProfile(
            uploadProfileListener(
                provider = provider,
                playerInfo = playerInfo,
                callback = callback
            )
        )
    }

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
            // The parameter shadows the field, so this. is needed to store it. State is only set
            // on success, but the listener below is notified either way.
            this.isAutoSignIn = isAutoSignIn
            isSetup = true

            HiveLifecycle.onSetupFinished(
                ConfigurationImpl.providersFromHiveConfig,
                HiveLifecycle.HiveAccount().apply {
                    vidType = "v4"
                    // With no cached player the safe call yields null, and toString turns it into
                    // the text "null", not a null vid.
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

    private fun onSetupFail(resultApi: ResultAPI) {
        when (resultApi.code) {
            // Only these maintenance exit codes clear the in-memory session. Other failures leave
            // player state untouched.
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
            // Failures always report false for auto sign-in and null for did and providers.
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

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

        // A success code with a null player does not take this branch. It falls through to the
        // last branch and is reported as-is.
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
            // The progress flag is cleared before signing out. The caller's listener is then
            // answered from signOutCallback, not here.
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
}
