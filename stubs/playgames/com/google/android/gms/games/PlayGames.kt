// Stand-in for Google Play Games Services v2 (com.google.android.gms.games), which no registry here
// serves: a sign-in service is not rebuilt. Only the members the SDK's Play Games module calls. It
// keeps what it is given on this device: the signed-in player (none until a test signs one in), the
// game's achievements with their states and steps, the best score submitted to each leaderboard, and
// the server auth codes it issued (each for one player and one server client id).
// Its list screens are one plain page of those.
package com.google.android.gms.games

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object PlayGames {
    /** The Play Games player signed in on this device, or null. */
    @JvmStatic
    var signedInPlayerId: String? = null

    /** An achievement the game defined: hidden until revealed, incremental when it has steps. */
    class Achievement(val totalSteps: Int = 0) {
        var state = "hidden"
        var currentSteps = 0
    }

    @JvmStatic
    val achievements = linkedMapOf<String, Achievement>()

    /** The best score submitted to each leaderboard. */
    @JvmStatic
    val scores = linkedMapOf<String, Long>()

    /** Each server auth code issued, to the player and the server client id it was issued for. */
    @JvmStatic
    val serverAuthCodes = linkedMapOf<String, Pair<String, String>>()

    @JvmStatic
    fun getGamesSignInClient(activity: Activity) = GamesSignInClient()

    @JvmStatic
    fun getPlayersClient(activity: Activity) = PlayersClient()

    @JvmStatic
    fun getAchievementsClient(activity: Activity) = AchievementsClient(activity)

    @JvmStatic
    fun getLeaderboardsClient(activity: Activity) = LeaderboardsClient(activity)

    internal fun <T> signedIn(answer: () -> T): Task<T> =
        if (signedInPlayerId == null) Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        else runCatching { Tasks.forResult(answer()) }.getOrElse { Tasks.forException(it as Exception) }

    internal fun achievement(id: String) =
        achievements[id] ?: throw ApiException(Status(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, "unknown achievement $id"))

    /** The plain list screen, with one line per entry. */
    internal fun listScreen(activity: Activity, title: String, lines: List<String>) =
        Intent(activity, GamesListActivity::class.java).putExtra("title", title).putExtra("lines", lines.toTypedArray())
}

object GamesStatusCodes {
    const val STATUS_ACHIEVEMENT_UNKNOWN = 3001
}

class AuthenticationResult(val isAuthenticated: Boolean)

class GamesSignInClient {
    fun isAuthenticated(): Task<AuthenticationResult> = Tasks.forResult(AuthenticationResult(PlayGames.signedInPlayerId != null))

    /** A new one-time code the game's server exchanges for the signed-in player's access. */
    fun requestServerSideAccess(serverClientId: String, forceRefreshToken: Boolean): Task<String> = PlayGames.signedIn {
        val player = PlayGames.signedInPlayerId!!
        "4/$player-${PlayGames.serverAuthCodes.size + 1}".also { PlayGames.serverAuthCodes[it] = player to serverClientId }
    }
}

class Player(val playerId: String)

class PlayersClient {
    fun getCurrentPlayer(): Task<Player> = PlayGames.signedIn { Player(PlayGames.signedInPlayerId!!) }
}

class AchievementsClient(private val activity: Activity) {
    fun revealImmediate(id: String): Task<Void?> = PlayGames.signedIn {
        PlayGames.achievement(id).apply { if (state == "hidden") state = "revealed" }
        null
    }

    fun unlockImmediate(id: String): Task<Void?> = PlayGames.signedIn {
        PlayGames.achievement(id).state = "unlocked"
        null
    }

    /** True when this increment unlocked the achievement. */
    fun incrementImmediate(id: String, numSteps: Int): Task<Boolean> = PlayGames.signedIn {
        val achievement = PlayGames.achievement(id)
        if (achievement.totalSteps == 0) throw ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR, "$id is not incremental"))
        val wasUnlocked = achievement.state == "unlocked"
        achievement.currentSteps = minOf(achievement.totalSteps, achievement.currentSteps + numSteps)
        if (achievement.currentSteps == achievement.totalSteps) achievement.state = "unlocked" else if (achievement.state == "hidden") achievement.state = "revealed"
        !wasUnlocked && achievement.state == "unlocked"
    }

    fun getAchievementsIntent(): Task<Intent> = PlayGames.signedIn {
        PlayGames.listScreen(activity, "Achievements", PlayGames.achievements.map { (id, a) ->
            if (a.totalSteps > 0) "$id: ${a.state} ${a.currentSteps}/${a.totalSteps}" else "$id: ${a.state}"
        })
    }
}

class ScoreSubmissionData

class LeaderboardsClient(private val activity: Activity) {
    fun submitScoreImmediate(leaderboardId: String, score: Long): Task<ScoreSubmissionData> = PlayGames.signedIn {
        PlayGames.scores[leaderboardId] = maxOf(score, PlayGames.scores[leaderboardId] ?: Long.MIN_VALUE)
        ScoreSubmissionData()
    }

    fun getAllLeaderboardsIntent(): Task<Intent> = PlayGames.signedIn {
        PlayGames.listScreen(activity, "Leaderboards", PlayGames.scores.map { (id, best) -> "$id: $best" })
    }
}
