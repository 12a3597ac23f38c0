/*
 * Forwards achievement, leaderboard and player-id requests, including ones from Java through the
 * static members, to a Google Play Games module that is looked up once from HiveModuleManager.
 * Each call logs its arguments first. Without a listener, the request goes out with no callback.
 * With a listener, the module's ResultAPI is passed on to it. If the module can't be found, calls
 * without a listener do nothing, while calls with a listener get a failure ResultAPI built from
 * code -8 and a method-specific ResultAPI.Code. Player-id lookup chains two callbacks:
 * AuthV4ProviderGooglePlayGames.getPlayerId first, then the module's isAuthenticated.
 */
package com.galvivo

import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

/**
 * Being a singleton, it shares the cached module reference below with every caller in the process.
 */
object ProviderGoogle {

    @JvmStatic
    val TAG: String = ProviderGoogle::class.java.simpleName


    /**
     * The lookup runs only on first access, and by lazy also caches a null result, so a module
     * registered with HiveModuleManager after that access is never picked up; the as? cast gives
     * null instead of throwing when the registered object has another type.
     */
    private val googlePlayGames by lazy {
        val moduleName = ProviderGooglePlayGames::class.java.name
        HiveModuleManager.getHiveModule(moduleName) as? ProviderGooglePlayGames
    }

    @JvmStatic
    @JvmOverloads
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener? = null) {

        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        // Without a listener, a missing module is skipped silently by the ?. call and no result is
        // reported anywhere.
        if (listener == null) {

            googlePlayGames?.achievementsReveal(achievementId)
        } else {

            // The module is checked here so a listener is always answered, either by the module's
            // callback or by the failure result built below.
            if (googlePlayGames != null) {

                googlePlayGames?.achievementsReveal(achievementId) { resultAPI ->

                    listener.onAchievementsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")

                listener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal
                    )
                )
            }

        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Same flow as achievementsReveal; only the module call and the failure code differ.
     */
    @JvmStatic
    @JvmOverloads
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener? = null) {

        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        if (listener == null) {

            googlePlayGames?.achievementsUnlock(achievementId)
        } else {
            if (googlePlayGames != null) {

                googlePlayGames?.achievementsUnlock(achievementId) { resultAPI ->

                    listener.onAchievementsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")

                listener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * value is passed through unchanged and nothing here checks its range, so any limits on it are
     * left to the module.
     */
    @JvmStatic
    @JvmOverloads
    fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: GoogleAchievementsListener? = null
    ) {

        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")

        if (listener == null) {
            googlePlayGames?.achievementsIncrement(incrementalAchievementId, value)
        } else {
            if (googlePlayGames != null) {
                googlePlayGames?.achievementsIncrement(incrementalAchievementId, value) { resultAPI ->
                    listener.onAchievementsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")

                listener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showAchievements(listener: GoogleAchievementsListener?) {

        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        if (listener == null) {
            googlePlayGames?.showAchievements()
        } else {
            if (googlePlayGames != null) {

                googlePlayGames?.showAchievements { resultAPI ->

                    listener.onAchievementsResult(resultAPI)
                }
            } else {

                LoggerImpl.i(TAG, "Game provider is not initialize.")

                listener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")

    }

    /**
     * score is passed to the module as is, and failures are reported through onLeaderboardsResult
     * rather than the achievements callback.
     */
    @JvmStatic
    @JvmOverloads
    fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: GoogleLeaderboardsListener? = null
    ) {

        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")

        if (listener == null) {
            googlePlayGames?.leaderboardsSubmitScore(leaderboardId, score)
        } else {
            if (googlePlayGames != null) {

                googlePlayGames?.leaderboardsSubmitScore(leaderboardId, score) { resultAPI ->
                    listener.onLeaderboardsResult(resultAPI)
                }
            } else {

                LoggerImpl.i(TAG, "Game provider is not initialize.")

                listener.onLeaderboardsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore
                    )
                )

            }

        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Mirrors showAchievements but reports through GoogleLeaderboardsListener.
     */
    @JvmStatic
    fun showLeaderboards(listener: GoogleLeaderboardsListener?) {

        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        if (listener == null) {
            googlePlayGames?.showLeaderboards()
        } else {
            if (googlePlayGames != null) {

                googlePlayGames?.showLeaderboards { resultAPI ->
                    listener.onLeaderboardsResult(resultAPI)
                }
            } else {

                LoggerImpl.i(TAG, "Game provider is not initialize.")

                listener.onLeaderboardsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlike the other methods, this one checks the module inside the getPlayerId callback, so a
     * missing module is reported only once that callback runs; with a null listener both lookups
     * still run and the result is dropped.
     */
    @JvmStatic
    fun getGooglePlayerId(listener: GooglePlayerIdListener?) {

        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // Only the second callback argument, the player id, is used; the first and third are
        // ignored.
        AuthV4ProviderGooglePlayGames.getPlayerId { _, googlePlayerId, _ ->

            if (googlePlayGames != null) {
                googlePlayGames?.isAuthenticated { isAuthenticated, resultAPI ->
                    if (googlePlayerId.isNullOrBlank() || isAuthenticated == null) {
                        // Reached when the id is null, empty or whitespace-only (for example "
                        // "), or when the check gave no value; the module's own resultAPI is kept
                        // as the third constructor argument.
                        val retApi = ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4GoogleNotSupported,
                            resultAPI
                        )

                        // Both strings are empty on failure, so only resultAPI tells a failure
                        // apart from a success.
                        listener?.onPlayerIdResult(retApi, "", "")

                    } else {
                        // The authentication check answers the player's server auth code first;
                        // it goes to the listener's third parameter.
                        listener?.onPlayerIdResult(ResultAPI(), googlePlayerId, isAuthenticated)
                    }
                }
            } else {

                // This branch skips the isAuthenticated call and answers with the same empty
                // strings and NotSupported code, but with no nested module result.
                LoggerImpl.i(TAG, "AuthV4 provider is not initialize.")

                listener?.onPlayerIdResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleNotSupported
                    ),
                    "",
                    ""
                )
            }
        }

        // This log is written when the method returns, which may be before or after the listener
        // is answered, depending on when getPlayerId invokes its callback.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Receives the outcome of each achievement method that is given a listener.
     */
    interface GoogleAchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    /**
     * On success googlePlayerId is non-blank and authCode carries the value from the module's
     * isAuthenticated check; on failure both are empty strings.
     */
    interface GooglePlayerIdListener {

        /**
         * @param resultAPI result object
         * @param googlePlayerId Google player id
         * @param authCode Auth server Side code.
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId:String, authCode:String)

    }

}
