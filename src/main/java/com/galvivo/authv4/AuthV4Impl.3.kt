package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4

object AuthV4Impl : HiveAuthV4 {
    private var playerInfo: AuthV4.PlayerInfo? = null
    var isSetup = false
    /**
     * Set to true only after all checks pass, and set back to false in each network or logout
     * callback. An early return therefore never leaves it stuck.
     */
    var isInProgressSign = false

    /**
     * Read by selectConflict and resolveConflict. It is cleared together with
     * recentCustomSignInAuthKey once a conflict is bound, switched or resolved.
     */
    var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    /**
     * A non-blank value means the pending conflict came from a custom sign-in. Its provider is
     * then looked up in customProviderInfoData instead of providerInfoData.
     */
    var recentCustomSignInAuthKey: String? = null


    /**
     * The caller must have set isInProgressSign. This callback is the only place that clears it
     * for this path.
     */
    private fun internalConnect(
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

    @Synchronized
    fun connectWithAuthKey(authKey: String?, listener: AuthV4.AuthV4ConnectListener?) {
        // Captured once so every result path reports the same public caller name.
        val calledMethod = LoggerImpl.getCallMethodName(2)
        // Snapshot so the null check and the later use see the same player, even if playerInfo
        // changes meanwhile.
        val localPlayerInfo = playerInfo
        /** check arguments */
        if (listener == null) {
            // With no listener there is nobody to report to, so this is the one failure that only
            // logs.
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
            // The full message, including the key, goes only to wL. The wR line leaves the key
            // out.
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

        // Set after every rejection path, so the flag is held only by a request that actually
        // reaches the network.
        isInProgressSign = true
        internalCustomConnect(localPlayerInfo, authKey, calledMethod, listener)
    }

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
        // A null type becomes a null name, which the overload rejects as an invalid provider type.
        this.disconnect(providerType?.value, listener)
    }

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


        // A name with no matching enum type is treated as a custom provider name.
        val providerTypeEnum = AuthV4.ProviderType.getProviderType(providerName)
        val disconnectProviderInfo = if (providerTypeEnum != null) {
            localPlayerInfo.providerInfoData[providerTypeEnum]
        } else {
            localPlayerInfo.customProviderInfoData[providerName]
        }


        // No stored info for this provider means it is not connected, so there is nothing to send.
        if (disconnectProviderInfo == null) {
            val errorMessage = "[disconnect] this provider type is already disconnected, connect first."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val mResult = ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, errorMessage)
            onDisconnectFinish(mResult, calledMethod, listener)
            return
        }

        isInProgressSign = true
        AuthV4Network.disconnect(localPlayerInfo, disconnectProviderInfo) { disconnectResult, _ ->
            isInProgressSign = false
            onDisconnectFinish(disconnectResult, calledMethod, listener)
        }
    }

    fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val calledMethod = LoggerImpl.getCallMethodName(2)
        val localPlayerInfo = playerInfo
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


        // A guest conflict player is rejected the same way as a missing one.
        if (localRecentConflictPlayerInfo == null || localRecentConflictPlayerInfo.isGuest()) {
            val errorMessage = "[selectConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, errorMessage)
            val customResult = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, errorMessage)
            onSignInFinish(customResult, null, calledMethod, listener)
            return
        }

        // a custom sign-in conflict is stored under the custom providers
        val conflictProviderInfo = if (localRecentCustomSignInAuthKey.isNullOrBlank()) {
            // Only the first stored provider is used. An empty map gives null and ends in the
            // invalid-conflict result below.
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

        isInProgressSign = true

        // Choosing the current player binds the conflicting provider to it. Choosing any other id
        // switches to the conflict account by signing in again with that provider.
        if (localPlayerInfo.playerId == selectedPlayerId) {
            internalSelectConflictBind(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo, calledMethod, listener)
        } else {
            internalSelectConflictSwitch(localPlayerInfo, conflictProviderInfo, localRecentCustomSignInAuthKey, calledMethod, listener)
        }
    }

    private fun internalSelectConflictBind(localPlayerInfo: AuthV4.PlayerInfo, localRecentConflictPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, fApiName:String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")

        AuthV4Network.selectIdp(localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo) { selectResult, selectedPlayerInfo, _ ->
            recentConflictPlayerInfo = null
            recentCustomSignInAuthKey = null
            isInProgressSign = false
            onSignInFinish(selectResult, selectedPlayerInfo, fApiName, listener)
        }
    }

    private fun internalSelectConflictSwitch(localPlayerInfo: AuthV4.PlayerInfo, conflictProviderInfo: AuthV4.ProviderInfo, customSignInAuthKey: String?, fApiName:String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")

        // Logs out every provider of the current player except the one shared with the conflict
        // account. The logout callbacks are ignored, so the sign-in below does not wait for them.
        localPlayerInfo.providerInfoData.keys.filter { provider -> provider != conflictProviderInfo.providerType}.forEach { providerType ->
            AuthV4ProviderAdapter.getInstance(providerType)?.let {
                it.logout { }
            }
        }

        // Cleared before the new sign-in starts, so a conflict raised by that sign-in is not
        // overwritten afterwards.
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null

        // A blank key means the conflict came from a provider sign-in, and a non-blank one means
        // it came from a custom sign-in.
        if (customSignInAuthKey.isNullOrBlank()) {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        } else {
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        }
    }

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
            // Unlike the other entries, resolve results are posted straight to the main thread
            // here and are not routed through a finish helper.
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
        // With an adapter, the conflict and the in-progress flag are cleared only when logout
        // calls back. Until then, other sign calls get -3. The condition is true when the safe
        // call yields null.
        if (AuthV4ProviderAdapter.getInstance(conflictProviderType)
                ?.logout {
                    this.recentConflictPlayerInfo = null
                    this.recentCustomSignInAuthKey = null
                    isInProgressSign = false
                    // Resolving means dropping the conflicting provider session, so success
                    // reports only that logout, not any change to the current player.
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
}
