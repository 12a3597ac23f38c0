/*
 * Declares what the Helper forwards. The account steps (sync, sign-out, delete, connect,
 * disconnect, both conflict views, switch, resolve) require a listener. Sign-in and the
 * achievement and leaderboard calls accept null. AuthV4HelperPlayGames takes every account step
 * from AuthV4HelperLegacy.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo
import com.galvivo.AuthV4.ProviderType

/** What AuthV4.Helper hands on: one implementation per Google setup (legacy sign-in or Play Games). */
internal interface AuthV4Helper {
    fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener)
    fun signIn(listener: AuthV4HelperListener?)
    fun signOut(listener: AuthV4HelperListener)
    fun playerDelete(listener: AuthV4HelperListener)
    fun connect(providerType: ProviderType, listener: AuthV4HelperListener)
    fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener)
    fun showConflict(listener: AuthV4HelperListener)
    /**
     * Overload that is given the conflict's data as a ConflictSingleViewInfo instead of working it
     * out itself.
     */
    fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener)
    fun switchAccount(listener: AuthV4HelperListener)
    fun resolveConflict(listener: AuthV4HelperListener)
    fun showAchievements(listener: AuthV4HelperListener?)
    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?)
    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?)
    /**
     * incrementalAchievementId names an achievement counted in steps, not unlocked at once.
     */
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?)
    fun showLeaderboard(listener: AuthV4HelperListener?)
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?)
}
