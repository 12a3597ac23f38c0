package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule

/** The module for Google Play Games (achievements, leaderboards, the player's Games id). */
interface ProviderGooglePlayGames : HiveModule {
    /** The player's Play Games id; the third value is the sign-in state as the module reports it. */
    fun getPlayerId(callback: (ResultAPI, String?, String?) -> Unit)

    /** The server auth code of the player signed in to Play Games (null when none is), and a message. */
    fun isAuthenticated(callback: (String?, String?) -> Unit)

    fun achievementsReveal(achievementId: String, callback: ((ResultAPI) -> Unit)? = null)
    fun achievementsUnlock(achievementId: String, callback: ((ResultAPI) -> Unit)? = null)
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, callback: ((ResultAPI) -> Unit)? = null)
    fun showAchievements(callback: ((ResultAPI) -> Unit)? = null)
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, callback: ((ResultAPI) -> Unit)? = null)
    fun showLeaderboards(callback: ((ResultAPI) -> Unit)? = null)
}
