/*
 * Kotlin class delegation (by AuthV4HelperLegacy) forwards every AuthV4Helper method not
 * overridden here to the legacy object. Only the four achievement calls and the two leaderboard
 * calls are overridden, each routed to ProviderGoogle. Every result reaches the game's listener
 * together with AuthV4Impl.getPlayerInfo(), which is read when the result arrives, not when the
 * call was made.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl

/**
 * The helper when the game uses Google Play Games rather than the legacy Google sign-in: the game
 * services go to Play Games directly, the account steps are the legacy helper's.
 */
internal object AuthV4HelperPlayGames : AuthV4Helper by AuthV4HelperLegacy {
    /**
     * A new adapter is built per call, capturing that call's listener, and all four achievement
     * overrides share this builder.
     */
    private fun achievements(listener: AuthV4HelperListener?) = object : ProviderGoogle.GoogleAchievementsListener {
        override fun onAchievementsResult(resultAPI: ResultAPI) {
            // With a null listener the result is simply dropped.
            listener?.onAuthV4Helper(resultAPI, AuthV4Impl.getPlayerInfo())
        }
    }

    override fun showAchievements(listener: AuthV4HelperListener?) = ProviderGoogle.showAchievements(achievements(listener))

    override fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) =
        ProviderGoogle.achievementsReveal(achievementId, achievements(listener))

    override fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) =
        ProviderGoogle.achievementsUnlock(achievementId, achievements(listener))

    /**
     * value goes to ProviderGoogle unchanged, with no check of its sign or size here.
     */
    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) =
        ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, achievements(listener))

    override fun showLeaderboard(listener: AuthV4HelperListener?) =
        ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener {
            // Leaderboard results travel the same way as achievement results, through an inline
            // adapter.
            override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                listener?.onAuthV4Helper(resultAPI, AuthV4Impl.getPlayerInfo())
            }
        })

    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) =
        ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, object : ProviderGoogle.GoogleLeaderboardsListener {
            // Same shape as showLeaderboard, after submitting the score to the given board.
            override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                listener?.onAuthV4Helper(resultAPI, AuthV4Impl.getPlayerInfo())
            }
        })
}
