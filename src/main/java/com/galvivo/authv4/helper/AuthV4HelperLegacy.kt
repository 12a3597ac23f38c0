/*
 * Wraps AuthV4Impl with a helper layer that drives sign-in, account sync, connect, conflict
 * handling and Google achievement and leaderboard calls, and turns each outcome into a single
 * AuthV4HelperListener callback. Sign-in first tries AUTO when auto sign-in is on, then an
 * implicit Google sign-in, and finally reports a -9 result asking for explicit login. Connect and
 * sync go through internalConnect, which is the only place that stores a conflict player and its
 * provider type; the showConflict, resolveConflict and switchAccount calls act on that stored
 * conflict and clear it on success. signInListener and connectListener each hold one call in
 * flight, so a second call gets -3 until signInResult or connectResult releases the slot. Every
 * public flow except the Google game calls needs AuthV4Impl to be set up first.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * Utility을 위한 Helper
 */
internal object AuthV4HelperLegacy : AuthV4Helper {

    /**
     * ConflictProvider
     */
    internal var conflictProviderType: ProviderType? = null

    /**
     * ConflictPlayer
     */
    internal var conflictPlayerInfo: PlayerInfo? = null

    /**
     * Is Conflict...
     */
    internal var isInProgressConflict =false

    /**
     * connect Listener
     */
    private var connectListener: AuthV4HelperListener? = null

    /**
     * signIn Listener
     */
    private var signInListener: AuthV4HelperListener? = null

    /**
     * ResolveMode for AuthV4Helper
     */
    internal enum class AuthV4HelperResolveMode(val value: Int) {
            /**
             * handleHiveConflict uses these modes: NONE hands the conflict back to the caller,
             * SELECT opens the conflict selection UI, and SWITCH signs in as the conflict player.
             */
            NONE(1),
            SELECT(2),
            SWITCH(3);

            /**
             * Returns the numeric value as text; for example, SWITCH gives "3".
             */
            fun getStringValue(): String {
                return value.toString()
            }

            companion object {

                /**
                 * Reverse of value; any number outside 1..3 returns null. For example,
                 * findValue(2) is SELECT and findValue(0) is null.
                 */
                fun findValue(value: Int): AuthV4HelperResolveMode? {
                    when (value) {
                        1 -> return NONE
                        2 -> return SELECT
                        3 -> return SWITCH
                    }
                    return null
                }
            }
    }

    /**
     * OnActivityStartListener
     */
    private val onActivityStartListener: OnActivityLifecycle = createOnActivityStartListener()

    /**
     * AuthV4 Utilily Helper를 이용해서 Account 정합성을 체크합니다.
     *
     * @param providerType Sync할 Provider Type
     * @param listener Utility Helper의 SignIn이 완료되었을 때 리턴되는 Listener
     */
    override fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProvideType : " + providerType)

        // With NONE, a conflict found during sync goes back to the listener with the conflict
        // player, and no selection or switch happens.
        syncAccount(providerType, AuthV4HelperResolveMode.NONE, listener)
    }

    /**
     * AuthV4 SignIn 진행
     *
     * <ul>
     *  <li> AuthV4 미설정 (false)
     *            이미 인증을 받은 플레이어 (true)
     * </ul>
     *
     * @param listener AuthV4Helper Callback
     */
    override fun signIn(listener: AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signIn]")
        // Fails with -7 before setup, or with -1 AlreadyAuthorized when AuthV4Impl already has a
        // player. That failure reaches even a listener that would otherwise be rejected below.
        val result = signInStatus()
        if (result.isSuccess.not()) {
            LoggerImpl.w(AuthV4.Helper.TAG, result.toString())
            listener?.onAuthV4Helper(result, null)
            return
        }

        // A null listener that passes the status check is only logged, and no sign-in starts, so
        // signInListener is never taken.
        if (listener == null) {
            LoggerImpl.e(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null")
            return
        }

        // signInListener works as a single in-flight slot that only signInResult frees. A second
        // signIn before the first completes is answered with -3 in the else branch.
        if (signInListener == null) {
            signInListener = listener

            // The AUTO attempt runs first. A failure goes through checkBlackListResult with
            // needImplicitLogin true, so the implicit Google attempt can follow it.
            if (AuthV4Impl.isAutoSignIn) {
                AuthV4Impl.signIn(ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                        if (result.isSuccess) {
                            signInResult(result, playerInfo)
                        } else {
                            // fall back to the implicit login unless the player is blacklisted
                            checkBlackListResult(result, true)
                        }
                    }
                })
            } else {
                // With auto sign-in off, sign-in goes straight to the implicit path, which may
                // itself end at once with -9.
                implicitLogin()
            }
        } else {
            listener.onAuthV4Helper(ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn), null)
        }
    }

    /**
     * sign_out을 수행하여 플레이어 접속을 종료합니다.
     *
     * @param listener AuthV4Helper Callback
     */
    override fun signOut(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signOut]")

        // Removes the onStart listener that signInResult registers after a successful sign-in.
        HiveActivity.unregisterHiveActivityLifecycleListeners(onActivityStartListener)
        // internalSignOut clears the stored conflict before it calls back, whatever the sign-out
        // result is.
        internalSignOut(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                listener.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    /**
     * 플레이어 탈퇴 처리
     *
     * @param listener AuthV4Helper Callback
     */
    override fun playerDelete(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[playerDelete]")

        // Only relays the result with a null player; this path leaves the stored conflict fields
        // unchanged.
        AuthV4Impl.playerDelete(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Disconnect 처리
     *
     * @param providerType 연결 해제할 Provider Type
     * @param listener AuthV4Helper Callback
     */
    override fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[disconnect] ProvideType : " + providerType)

        AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {
            override fun onAuthV4Disconnect(result: ResultAPI) {
                // The player is read when the callback runs, so the listener sees the player as it
                // is after the disconnect.
                listener.onAuthV4Helper(result, currentPlayer())
            }
        })
    }

    /**
     * 플레이어 접속 연결 처리 <br>
     *
     * @param providerType
     * @param listener
     */
    override fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connect] ProvideType : " + providerType)

        // Same single-slot guard as signIn. connectResult frees connectListener after delivering,
        // so a second connect in the meantime gets -3.
        if (connectListener == null) {
            connectListener = listener

            internalConnect(providerType, object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    // When internalConnect found a conflict, playerInfo here is the conflict
                    // player rather than the current one.
                    connectResult(result, playerInfo)
                }
            })
        } else {
            listener.onAuthV4Helper(ResultAPI(-3,
                    ResultAPI.Code.AuthV4InProgressSignIn),
                    null)
        }
    }

    /**
     * 업적 화면을 표시
     *
     * @param listener
     */
    override fun showAchievements(listener: AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showAchievements]")

        checkGoogleAccount(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                listener?.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    /**
     * 리더보드 화면을 표시
     *
     * @param listener
     */
    override fun showLeaderboard(listener: AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showLeaderboard]")

        checkGoogleAccount(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                listener?.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    /**
     * 해당 계정이 conflict가 발생 후 show 해야할때 호출하는 api <br>
     *
     *
     * <ul>
     *  <li> Invalid conflict info (true)
     * </ul>
     *
     * @param listener
     */
    override fun showConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict]")

        // The mutable property is copied to a local so that the null check below smart-casts. The
        // copy is used only for logging inside onCreate.
        val conflictProviderType = conflictProviderType
        // Both fields are set together in internalConnect and cleared together in
        // cleanUpConflictInfo, so this normally fails only when no conflict is stored.
        if (hasConflict().not() || conflictProviderType == null) {
            listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }

        // A re-entrant call while the selection is showing returns without ever calling its
        // listener.
        if (isInProgressConflict) {
            LoggerImpl.w(AuthV4.Helper.TAG, "[showConflict] is in progress.")
            return
        }

        isInProgressConflict = true

        // The selection runs inside a new UI activity: it starts from that activity's onCreate,
        // and the activity is finished once a result arrives.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict] ProviderType : $conflictProviderType")
                AuthV4Impl.showConflictSelection(null, null, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                        // Cleared before finishing the activity and calling back, so the listener
                        // may call showConflict again. Conflict info is cleared only on success.
                        isInProgressConflict = false
                        if (result.isSuccess) {
                            cleanUpConflictInfo()
                        }
                        activity.finish()
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                })
            }
        })
    }

    /**
     * 해당 계정이 conflict가 발생하였지만 SingleView를 한정으로 하여 show 해야할 경우 Utility에서 제공하는 api <br>
     *
     *
     * <ul>
     *  <li> conflict 상태 정보가 없을 때 (true)
     * </ul>
     *
     * @param conflictData
     * @param listener
     */
    override fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo : $conflictData")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo")

        // Local copy for the smart cast. Unlike the no-argument overload, this one needs the
        // conflict player but not the provider type.
        val conflictPlayerInfo = conflictPlayerInfo
        if (hasConflict().not() || conflictPlayerInfo == null) {
            listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }

        // The caller's player data map is modified in place. A missing or empty player_id is
        // filled with the stored conflict player's id; for example, with no player_id and a
        // conflict player id of 42, the map gets "player_id" = 42.
        val playerData = conflictData.getPlayerData()
        if (playerData["player_id"] == null || playerData["player_id"] == "") {
            playerData["player_id"] = conflictPlayerInfo.playerId
        }

        // No UI activity host and no isInProgressConflict guard here, so overlapping calls are not
        // blocked on this path.
        AuthV4Impl.showConflictSelection(null, playerData, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    cleanUpConflictInfo()
                }
                listener.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    /**
     * 해당 계정이 conflict가 발생한 후 conflict를 해결하기 위해 호출하는 api
     *
     * @param listener
     */
    override fun resolveConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[resolveConflict]")

        // Only checks that a conflict player is stored; the provider type is not required to
        // resolve.
        if (hasConflict().not()) {
            listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }

        internalResolveConflict(listener)
    }

    /**
     * conflict가 발생한 후 conflict 플레이어로 전환하기 위해 호출하는 api
     *
     * @param listener
     */
    override fun switchAccount(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[switchAccount]")

        val conflictPlayerInfo = conflictPlayerInfo
        // Holds the conflict player's playerId (a Long), which internalSwitchAccount passes to
        // selectConflict.
        val conflictProviderInfo = conflictPlayerInfo?.playerId

        if (hasConflict().not() || conflictProviderInfo == null) {
            listener.onAuthV4Helper(ResultAPI(-1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }

        internalSwitchAccount(conflictProviderInfo, listener)
    }

    /**
     * Routes a failed sign-in attempt. Error code -17 ends sign-in by passing that failure to
     * signInResult. Any other failure either tries the implicit login (from the AUTO path, with
     * needImplicitLogin true) or ends with the -9 explicit-login result (from the implicit path,
     * with false). This split keeps the two paths from calling each other in a loop.
     */
    internal fun checkBlackListResult(result: ResultAPI, needImplicitLogin: Boolean) {
        LoggerImpl.d("[checkBlackListResult]")
        if (result.errorCode == -17) {
            signInResult(result, null)
        } else {
            if (needImplicitLogin) {
                implicitLogin()
            } else {
                processImplicitLoginFailure()
            }
        }
    }

    /**
     * Ends the implicit path: it persists the flag and then finishes sign-in with -9, which also
     * frees signInListener.
     */
    private fun processImplicitLoginFailure() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[processImplicitLoginFailure]")

        // Once this is written as "true", later implicitLogin calls skip the Google attempt. The
        // flag is written to the property file, so it stays set across launches.
        Property.INSTANCE.setValue(AuthV4Keys.IMPLICIT_SIGNED_IN_EVER, "true")
        Property.INSTANCE.writeProperties() //파일 기록

        signInResult(ResultAPI(-9,
                ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null)
    }

    private fun implicitLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[implicitLogin]")

        // The default "false" applies when the key is absent; toBoolean is true only for "true" in
        // any letter case.
        val prefImplicitSignedInEver = Property.INSTANCE.getValue(AuthV4Keys.IMPLICIT_SIGNED_IN_EVER, "false").toBoolean()
        // Google is tried only when it is in the IdP list and no failure has set the flag. A
        // failed try sets it through processImplicitLoginFailure, while a successful one leaves it
        // unset.
        if (isSupportedGoogleSignInIdp() && prefImplicitSignedInEver.not()) {
            internalImplicitLogin()
        } else {
            processImplicitLoginFailure()
        }
    }

    /**
     * Compares the provider account on the device with the one linked to the player, and connects
     * only when they differ.
     */
    private fun checkProvider(providerType: ProviderType, currentProviderInfo: ProviderInfo, playerInfo: PlayerInfo, listener: AuthV4HelperListener) {
        LoggerImpl.dL(AuthV4.Helper.TAG, "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : $playerInfo")
        LoggerImpl.dR(AuthV4.Helper.TAG, "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : ${playerInfo.playerId}")

        AuthV4Impl.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?) {
                if (result.isSuccess && providerInfo != null && providerInfo.providerUserId != currentProviderInfo.providerUserId) {
                    // the device is signed in with another account of this provider
                    internalConnect(providerType, listener)
                } else {
                    // Taken on a failed device check, on a null providerInfo, or when the ids
                    // match. The stored player is passed along even when result is a failure.
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }
        })
    }

    /**
     * Connect 수행
     *
     * @param providerType
     * @param listener
     */
    internal fun internalConnect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalConnect] ProviderType : $providerType")

        // Captured before connect, so a connect without a conflict reports the player as it was
        // when the call started.
        val playerInfo = currentPlayer()
        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) {
                // The only place conflict state is set. The same object is stored and passed on,
                // which lets syncAccount recognise it by reference.
                if (conflictPlayer != null) {
                    conflictPlayerInfo = conflictPlayer
                    conflictProviderType = providerType
                    listener.onAuthV4Helper(result, conflictPlayer)
                } else {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }
        })
    }

    /**
     * A conflict found through internalConnect, which stores it for later, is handled according
     * to resolveMode.
     */
    internal fun syncAccount(providerType: ProviderType, resolveMode: AuthV4HelperResolveMode, listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProviderType : $providerType\nResolveMode : $resolveMode")

        // Fails with -7 before setup, or with -9 when no serialized player is stored in Property.
        val result = syncAccountStatus(providerType)
        if (result.isFailure) {
            listener.onAuthV4Helper(result, null)
        } else {
            val currentPlayer = currentPlayer()
            // AUTO is treated as Google for sync.
            val type = if (providerType == ProviderType.AUTO) ProviderType.GOOGLE else providerType
            val currentProviderInfo = getProviderInfo(currentPlayer, type)
            // The current player has no linked entry for this provider, or there is no current
            // player: -2, along with whatever currentPlayer returned.
            if (currentProviderInfo == null || currentPlayer == null) {
                listener.onAuthV4Helper(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "Connected provider not found"), currentPlayer)
            } else {
                checkProvider(type, currentProviderInfo, currentPlayer, object : AuthV4HelperListener {
                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                        // Reference equality with the stored conflict player separates a new
                        // conflict from a normal result. Any other player, or null, goes straight
                        // to the listener.
                        if (playerInfo != null && playerInfo === conflictPlayerInfo) {
                            handleHiveConflict(playerInfo, resolveMode, result, listener)
                        } else {
                            listener.onAuthV4Helper(result, playerInfo)
                        }
                    }
                })
            }
        }
    }

    private fun handleHiveConflict(conflictPlayer: PlayerInfo?,
                                   resolveMode: AuthV4HelperResolveMode,
                                   result: ResultAPI,
                                   listener: AuthV4HelperListener) {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer ?: "conflictPlayer is null" }\nResolveMode : $resolveMode\nResultAPI : $result")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer?.playerId?: "conflictPlayer is null" }\nResolveMode : $resolveMode\nResultAPI : $result")

        // NONE returns the original connect result together with the conflict player. SELECT and
        // SWITCH relay the outcome of showConflict or switchAccount instead. If a selection is
        // already in progress, showConflict returns silently, so the SELECT listener then gets no
        // callback.
        when (resolveMode) {
            AuthV4HelperResolveMode.NONE -> listener.onAuthV4Helper(result, conflictPlayer)
            AuthV4HelperResolveMode.SELECT -> showConflict(object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            })
            AuthV4HelperResolveMode.SWITCH -> switchAccount(object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            })
        }
    }

    /**
     * SignOut 수행
     *
     * @param listener
     */
    internal fun internalSignOut(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSignOut]")

        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                // Conflict info is cleared before the listener runs and whether or not sign-out
                // succeeded.
                cleanUpConflictInfo()
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * conflict 해결 수행
     *
     * @param listener
     */
    private fun internalResolveConflict(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalResolveConflict]")

        AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI) {
                // The stored conflict is kept on failure, so resolveConflict or switchAccount can
                // be retried.
                if (result.isSuccess) {
                    cleanUpConflictInfo()
                }
                // The listener gets the player as AuthV4Impl reports it after resolution, not a
                // player carried from the call.
                listener.onAuthV4Helper(result, currentPlayer())
            }
        })
    }

    /**
     * conflict 선택 후 SignIn 수행
     *
     * @param conflictPlayerId
     * @param listener
     */
    private fun internalSwitchAccount(conflictPlayerId: Long, listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSwitchAccount]")

        // The conflict is cleared only on success; playerInfo is the player that selectConflict
        // returned.
        AuthV4Impl.selectConflict(conflictPlayerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    cleanUpConflictInfo()
                }
                listener.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    private fun internalImplicitLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalImplicitLogin]")

        // A failure here calls checkBlackListResult with false, which ends in the -9 result
        // instead of calling implicitLogin again.
        AuthV4Impl.signIn(ProviderType.GOOGLE, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    signInResult(result, playerInfo)
                } else {
                    checkBlackListResult(result, false)
                }
            }
        })
    }

    /**
     * Makes sure the signed-in player and the Google account on the device line up before a Google
     * game call. It syncs when Google is already linked and connects when it is not, signing in to
     * Google on the device first if needed.
     */
    private fun checkGoogleAccount(listener: AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[checkGoogleAccount]")

        // Same gate as sync: -7 before setup, or -9 with no stored player.
        val result = syncAccountStatus(ProviderType.GOOGLE)
        if (result.isSuccess.not()) {
            listener.onAuthV4Helper(result, null)
            return
        }

        // When Google is not in the IdP list, the else branch reports -2 GoogleNotSupported.
        if (isSupportedGoogleSignInIdp()) {
            val checkGoogleAccountListener = object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }
            // The branch depends on whether the current player already has Google linked.
            val googleProviderInfo = getGoogleProviderInfo(currentPlayer())

            if (googleProviderInfo != null) {
                // A missing module or one of another type becomes null through as?, which is
                // handled the same as having no Google account on the device, so a provider login
                // is tried.
                val providerGoogleSignIn = HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as? ProviderGoogleSignIn
                if (providerGoogleSignIn?.getCurrentAccount() != null) {
                    // Syncs with SELECT, so a mismatched device account that leads to a conflict
                    // opens the selection UI straight away.
                    syncAccount(ProviderType.GOOGLE, AuthV4HelperResolveMode.SELECT, checkGoogleAccountListener)
                } else {
                    // Signs in to Google on the device first. A login failure is reported with a
                    // null player and no sync is done.
                    AuthV4ProviderAdapter.login(ProviderType.GOOGLE, object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLogin(result: ResultAPI) {
                            if (result.isSuccess) {
                                syncAccount(ProviderType.GOOGLE, AuthV4HelperResolveMode.SELECT, checkGoogleAccountListener)
                            } else {
                                listener.onAuthV4Helper(result, null)
                            }
                        }
                    })
                }
            } else {
                // Same device-account check, but for a player without Google linked.
                val providerGoogleSignIn = HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as? ProviderGoogleSignIn
                if (providerGoogleSignIn?.getCurrentAccount() != null) {
                    // Links Google through connect. A conflict found here is stored and returned,
                    // but no selection is shown.
                    internalConnect(ProviderType.GOOGLE, checkGoogleAccountListener)
                } else {
                    AuthV4ProviderAdapter.login(ProviderType.GOOGLE, object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLogin(result: ResultAPI) {
                            if (result.isSuccess) {
                                internalConnect(ProviderType.GOOGLE, checkGoogleAccountListener)
                            } else {
                                listener.onAuthV4Helper(result, null)
                            }
                        }
                    })
                }
            }
        } else {
            listener.onAuthV4Helper(ResultAPI(-2, ResultAPI.Code.AuthV4GoogleNotSupported), null)
        }
    }

    /**
     * 리더보드 점수 보고 <br>
     *
     * @param leaderboardId 해당하는 리더보드 아이디
     * @param score 측정한 점수
     * @param listener 리턴 <br>
     */
    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[leaderboardsSubmitScore] leaderboardId : $leaderboardId")

        // With no listener, the overload without a callback is used. The achievement methods below
        // follow the same pattern, and each callback result is relayed with a null player.
        if (listener == null) {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
        } else {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, object : ProviderGoogle.GoogleLeaderboardsListener {
                override fun onLeaderboardsResult(result: ResultAPI) {
                    listener.onAuthV4Helper(result, null)
                }
            })
        }
    }

    /**
     * 업적을 보이도록 설정
     *
     * @param achievementId 해당하는 업적 아이디
     * @param listener 리턴 <br>
     */
    override fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsReveal] achievementId : $achievementId")

        // No listener means the reveal call is made without any result callback.
        if (listener == null) {
            ProviderGoogle.achievementsReveal(achievementId)
        } else {
            ProviderGoogle.achievementsReveal(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(result: ResultAPI) {
                    listener.onAuthV4Helper(result, null)
                }
            })
        }
    }

    /**
     * 업적 달성 설정 처리
     *
     * @param achievementId 해당하는 업적 아이디
     * @param listener 리턴 <br>
     */
    override fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsUnlock] achievementId : $achievementId")

        // Same split between a callback and no callback as for reveal.
        if (listener == null) {
            ProviderGoogle.achievementsUnlock(achievementId)
        } else {
            ProviderGoogle.achievementsUnlock(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(result: ResultAPI) {
                    listener.onAuthV4Helper(result, null)
                }
            })
        }
    }

    /**
     * 증가하는 업적 증가 처리
     *
     * @param incrementalAchievementId 해당하는 증가하는 업적 아이디
     * @param value 증가하는 값
     * @param listener 리턴 <br>
     */
    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsIncrement] achievementId : " + incrementalAchievementId + ", value : " + value)

        // value is passed through unchanged; with no listener, the overload without a callback is
        // used.
        if (listener == null) {
            ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)
        } else {
            ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(result: ResultAPI) {
                    listener.onAuthV4Helper(result, null)
                }
            })
        }
    }

    internal fun getGoogleProviderInfo(playerInfo: PlayerInfo?): ProviderInfo? {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo?: "playerInfo is null" }")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo?.playerId ?: "playerInfo is null"}")

        // Shortcut for the Google entry in the player's provider map; null player or no Google
        // entry gives null.
        return getProviderInfo(playerInfo, ProviderType.GOOGLE)
    }

    internal fun cleanUpConflictInfo() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[cleanUpConflictInfo]")

        // isInProgressConflict is not reset here; only the showConflict callback clears it.
        conflictPlayerInfo = null
        conflictProviderType = null
    }

    private fun getProviderInfo(playerInfo: PlayerInfo?, providerType: ProviderType): ProviderInfo? {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : $playerInfo\nProviderType : $providerType")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : ${playerInfo?.playerId}\nProviderType : $providerType")

        if (playerInfo != null) {
            // A linear scan over the keys that returns the entry whose key equals providerType. A
            // null player or a missing type returns null.
            for (key in playerInfo.providerInfoData.keys) {
                if (providerType == key) {
                    return playerInfo.providerInfoData[key]
                }
            }
        }

        return null
    }

    internal fun createPlayer(playerId: Long, providerInfo: ProviderInfo?): PlayerInfo {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[createPlayer] PlayerId : $playerId\nProviderInfo : ${providerInfo ?: "providerInfo is null"}")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[createPlayer]")

        // Builds a new PlayerInfo with only the id set. A non-null providerInfo is stored under
        // its own providerType; a null one leaves the map empty.
        val playerInfo = PlayerInfo()
        playerInfo.playerId = playerId

        if (providerInfo != null) {
            playerInfo.providerInfoData[providerInfo.providerType] = providerInfo
        }

        return playerInfo
    }

    internal fun currentPlayer(): PlayerInfo? {
        LoggerImpl.i(AuthV4.Helper.TAG, "[currentPlayer]")

        // Reads AuthV4Impl's player at call time; several callbacks call this after their
        // operation to report fresh state.
        return AuthV4Impl.getPlayerInfo()
    }

    internal fun connectResult(result: ResultAPI, playerInfo: PlayerInfo?) {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : ${playerInfo?.playerId}")

        // The listener runs before the slot is cleared, so a connect started from inside this
        // callback is still rejected with -3.
        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    internal fun signInResult(result: ResultAPI, currentPlayerInfo: PlayerInfo?) {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : $currentPlayerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : ${currentPlayerInfo?.playerId}")

        if (result.isSuccess) {
            // The onStart listener is registered only on success; signOut removes it.
            HiveActivity.registerHiveActivityLifecycleListeners(onActivityStartListener)
        }

        // Delivers the result and then frees the slot. As with connect, a signIn made from inside
        // this callback gets -3.
        signInListener?.onAuthV4Helper(result, currentPlayerInfo)
        signInListener = null
    }

    private fun syncAccountStatus(type: ProviderType): ResultAPI {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : " + type)

        if (AuthV4Impl.isSetup.not()) {
            LoggerImpl.w(AuthV4.Helper.TAG, "Need AuthV4 setup first")
            return ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized)
        }

        // Checks the serialized player stored in Property rather than AuthV4Impl's in-memory
        // player; a value that does not deserialize counts as not signed in.
        if (PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)) == null) {
            LoggerImpl.w(AuthV4.Helper.TAG, "User not authorized.")
            return ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst)
        }

        // Callers go on with sync or the Google check only when this result is not a failure.
        return ResultAPI()
    }

    private fun signInStatus(): ResultAPI {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signInStatus]")

        if (AuthV4Impl.isSetup.not()) {
            LoggerImpl.w(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first")
            return ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first")
        }

        // An existing player blocks signIn, so the caller must sign out first.
        if (currentPlayer() != null) {
            return ResultAPI(-1, ResultAPI.Code.AuthV4AlreadyAuthorized)
        }

        return ResultAPI()
    }

    private fun isSupportedGoogleSignInIdp(): Boolean {
        // True only when GOOGLE appears in AuthV4Impl's IdP list; both implicit login and
        // checkGoogleAccount depend on it.
        return AuthV4Impl.getIdpList().contains(ProviderType.GOOGLE)
    }

    private fun hasConflict(): Boolean {
        LoggerImpl.i(AuthV4.Helper.TAG, "[hasConflict]")

        // Only the stored player is checked; switchAccount and showConflict add their own null
        // checks on the other fields.
        return conflictPlayerInfo != null
    }

    private fun createOnActivityStartListener(): OnActivityLifecycle {
        return object : OnActivityLifecycle() {
            /**
             * Registered after a successful sign-in and removed on signOut; when an activity
             * starts, it only logs.
             */
            override fun onStart(activity: Activity) {
                LoggerImpl.i(AuthV4.Helper.TAG, "[onActivityStart]")
            }
        }
    }
}
