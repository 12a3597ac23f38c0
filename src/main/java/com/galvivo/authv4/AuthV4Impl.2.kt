package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.standalone.HiveLifecycle

object AuthV4Impl : HiveAuthV4 {
    private val TAG = AuthV4.TAG

    private var playerInfo: AuthV4.PlayerInfo? = null

    private var isSetup = false
    private var isInProgressSign = false
    private var isAutoSignIn = false

    private val mainLooperHandler = Handler(Looper.getMainLooper())

    @Synchronized
    fun signIn(
        providerType: AuthV4.ProviderType,
        tokenFromWeb: String?,
        listener: AuthV4.AuthV4SignInListener?
    ) {
        // Depth 2 counts stack frames from this method, so it names the public caller used in the
        // callback log. Moving this call into a helper would shift the frame and log a different
        // name.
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

        // A provider sign-in needs an empty saved session. AUTO, checked next, needs an existing
        // one, so each provider type has exactly one valid session state.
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

        // AUTO with nothing saved has nothing to resume, so the caller must choose a provider.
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

        // The gate is raised only after every precondition has passed. From here on, each branch
        // must end in a path that lowers it again, as the missing-reCAPTCHA branch does before
        // returning.
        isInProgressSign = true
        when (providerType) {
            AuthV4.ProviderType.GUEST -> {
                // A blank token from the web is treated the same as no token, so it falls through
                // to the in-app reCAPTCHA path.
                val recaptchaToken = tokenFromWeb.takeUnless { it.isNullOrBlank() }
                if (recaptchaToken == null) {
                    val recaptchaProvider = HiveModuleManager.getHiveModule(GoogleRecaptcha::class.java.name) as?
                            GoogleRecaptcha
                    if (recaptchaProvider == null) {
                        // Without the reCAPTCHA module, guest sign-in still proceeds tokenless
                        // unless the configuration requires v3_app. In that case it fails,
                        // reporting the missing library as "HiveRecaptcha".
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
                        internalSignInGuest(fApiName, null, listener)
                        LoggerImpl.w(TAG, "[reCAPTCHA] Google Provider is null.")
                    } else {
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
            AuthV4.ProviderType.AUTO -> {
                internalSignInPlayer(fApiName, listener)
            }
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
     * This is true only when the top-level "is_recaptcha" is "1" and some entry in
     * "recaptcha_info_list" has recaptcha_type "v3_app" with its own "is_recaptcha" "1". Missing
     * metadata, a missing list or any parse exception yields false.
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

    private fun internalSignInPlayer(
        fApiName: String,
        listener: AuthV4.AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalSignInPlayer")

        // The session is read again rather than trusting the check in signIn. Text that no longer
        // deserializes is erased from storage so later calls see no session.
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
        // The offline path needs all three: no network, offline mode configured, and a marker
        // equal to the saved playerId as text (player 12345 needs the marker "12345"). Otherwise
        // the marker is wiped below and the server is asked.
        if (!HiveLifecycle.networkAvailable && Configuration.isOfflineMode && offlineSignIn == "${savedPlayer.playerId}") {
            LoggerImpl.i(TAG, "[onSignInFinish. Activate Offline Mode.")
            setPlayerInfo(savedPlayer)
            isInProgressSign = false
            isAutoSignIn = true
            HiveLifecycle.onSignIn(getAccountV4())
            // The offline result is delivered on the main looper, matching how the listener is
            // reached elsewhere. This is asynchronous even though no network call happens.
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(TAG, fApiName, ResultAPI().toString())
                listener.onAuthV4SignIn(ResultAPI(), savedPlayer)
            }
            return
        }

        // The marker is cleared before the network call, so the offline shortcut above stays
        // unreachable until something stores the marker again.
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

    private fun signInProvider(
        fApiName: String,
        providerType: AuthV4.ProviderType,
        listener: AuthV4.AuthV4SignInListener
    ) {
        // A null result means no adapter exists for this type, which is reported as a missing
        // library rather than a bad argument.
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
     * This overload checks the gamer id with a provider. The one taking an authKey serves
     * signInWithAuthKey.
     */
    private fun processGamerId(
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

        // A null, empty or whitespace-only key is rejected. The key value appears only in the
        // first log message, not the second.
        if (authKey == null || authKey.isBlank()) {
            val message = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.wL(TAG, message)
            LoggerImpl.wR(TAG, "[signInWithAuthKey] this AUTH KEY is invalid.")
            onSignInFinish(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, message), null, fApiName = fApiName, listener = listener)
            return
        }

        val savedPlayerText = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val savedPlayer = AuthV4.PlayerInfo.deserialize(savedPlayerText)

        // Auth-key sign-in, like provider sign-in, refuses to replace an existing saved session.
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

        // The gate is raised here and stays up through the gamer-id lookup and the custom sign-in
        // that follows.
        isInProgressSign = true
        processGamerId(authKey, fApiName, listener)
    }

    private fun processGamerId(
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

        // Memory and storage are cleared before providers log out. A later AUTO sign-in therefore
        // finds no session even if provider logout fails or never returns.
        isInProgressSign = true
        setPlayerInfo(null)
        // The offline marker goes too, so the offline shortcut cannot revive the signed-out
        // player.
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

    @Synchronized
    fun playerDelete(listener: AuthV4.AuthV4SignOutListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // playerInfo is read once at entry, and the checks and request all use this snapshot.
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

        // Deletion applies only to the player signed in during this process; a session saved only
        // in storage does not count.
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

    @Synchronized
    fun connect(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4ConnectListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // The player is read once at entry. The connect checks and the login callback all work on
        // this same object.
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

        // A null provider type is rejected before the in-progress check. Such a call always gets
        // InvalidProviderType even while another sign-in is running.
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

        // Each provider type may be linked only once; an existing entry must be disconnected
        // before reconnecting.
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

        // The gate is raised only after the provider instance is known to exist, just before the
        // asynchronous login starts.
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
}
