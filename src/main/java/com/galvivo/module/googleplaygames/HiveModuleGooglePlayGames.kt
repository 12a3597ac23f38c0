/*
 * Play Games provider built on PlayGames clients taken from the most recent activity at each call.
 * Achievement, leaderboard and show calls go through answer(), which turns a task's completion
 * into a ResultAPI carrying a per-call failure code. getPlayerId and isAuthenticated use their own
 * callbacks, and isAuthenticated chains a sign-in check into a server-side access request. Every
 * result arrives asynchronously when its task completes.
 */
package com.galvivo.module.googleplaygames

import androidx.annotation.Keep
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.games.PlayGames
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

/**
 * Hive Google Play Games Module: the game services of the player signed in to Play Games on the
 * recent activity.
 */
@Keep
class HiveModuleGooglePlayGames : ProviderGooglePlayGames {

    /**
     * A getter, read again on each use, so every call works on whichever activity is most recent
     * at that moment.
     */
    private val activity get() = HiveActivity.recentActivity

    /** Answers the callback once the task ends: success, or the failure code with the task's reason. */
    private fun <T> Task<T>.answer(failCode: ResultAPI.Code, callback: ((ResultAPI) -> Unit)?, onSuccess: (T) -> Unit = {}) {
        // On success, onSuccess runs first and then the callback gets a default ResultAPI. On
        // failure, the callback gets code -8 with failCode.
        addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onSuccess(task.result)
                callback?.invoke(ResultAPI())
            } else {
                LoggerImpl.w("[GooglePlayGames] ${failCode.name}: ${task.exception}")
                // The status is taken only from an ApiException; any other failure shows "status
                // null" in the message.
                val status = (task.exception as? ApiException)?.statusCode
                // The callback is optional; with a null callback, onSuccess still runs and
                // failures are still logged.
                callback?.invoke(ResultAPI(-8, failCode, "${task.exception?.message} (status $status)"))
            }
        }
    }

    override fun getPlayerId(callback: (ResultAPI, String?, String?) -> Unit) {
        PlayGames.getPlayersClient(activity).getCurrentPlayer().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                callback(ResultAPI(), task.result.playerId, "signed in")
            } else {
                // Failure is reported as -9 AuthV4GoogleNeedSignIn, with a null player id and "not
                // signed in".
                callback(ResultAPI(-9, ResultAPI.Code.AuthV4GoogleNeedSignIn, task.exception?.message), null, "not signed in")
            }
        }
    }

    override fun isAuthenticated(callback: (String?, String?) -> Unit) {
        val client = PlayGames.getGamesSignInClient(activity)
        client.isAuthenticated().addOnCompleteListener { task ->
            if (!(task.isSuccessful && task.result.isAuthenticated)) {
                callback(null, task.exception?.message ?: "not authenticated")
                return@addOnCompleteListener
            }
            // The configured id wins unless it is blank; otherwise the "@serverClientId" of the
            // google provider in the hive config is used.
            val serverClientId = Configuration.googlePlayGamesServerClientId
                .ifBlank { ConfigurationImpl.getProviderFromHiveConfig("google").optString("@serverClientId") }
            // false asks Play not to force a refresh token. On success, the callback's first value
            // is the server auth code Play returns.
            client.requestServerSideAccess(serverClientId, false).addOnCompleteListener { access ->
                if (access.isSuccessful) callback(access.result, "authenticated")
                else callback(null, access.exception?.message ?: "no server access")
            }
        }
    }

    override fun achievementsReveal(achievementId: String, callback: ((ResultAPI) -> Unit)?) =
        PlayGames.getAchievementsClient(activity).revealImmediate(achievementId)
            .answer(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal, callback)

    override fun achievementsUnlock(achievementId: String, callback: ((ResultAPI) -> Unit)?) =
        PlayGames.getAchievementsClient(activity).unlockImmediate(achievementId)
            .answer(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock, callback)

    /**
     * value is the number of steps added to the incremental achievement.
     */
    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, callback: ((ResultAPI) -> Unit)?) =
        PlayGames.getAchievementsClient(activity).incrementImmediate(incrementalAchievementId, value)
            .answer(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement, callback)

    override fun showAchievements(callback: ((ResultAPI) -> Unit)?) =
        PlayGames.getAchievementsClient(activity).getAchievementsIntent()
            .answer(ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, callback) { activity.startActivityForResultCatching(it, REQUEST_SHOW) }

    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, callback: ((ResultAPI) -> Unit)?) =
        PlayGames.getLeaderboardsClient(activity).submitScoreImmediate(leaderboardId, score)
            .answer(ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore, callback)

    override fun showLeaderboards(callback: ((ResultAPI) -> Unit)?) =
        PlayGames.getLeaderboardsClient(activity).getAllLeaderboardsIntent()
            .answer(ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, callback) { activity.startActivityForResultCatching(it, REQUEST_SHOW) }

    override fun getVersionInfo(): Map<String, String> = emptyMap()

    private companion object {
        // The request code shared by the achievements and leaderboards screens.
        const val REQUEST_SHOW = 9004
    }
}
