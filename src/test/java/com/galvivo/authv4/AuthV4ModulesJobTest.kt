/*
 * Runs AuthV4 calls that go through SDK modules on an EngineHarness and checks both the bridge
 * answers and the screens or dialogs those calls open. Each test gets a new harness, reset by
 * freshAuthV4, and tearDown closes it. Play Games state sits in static fields on PlayGames, so the
 * test sets the player, achievements and scores itself before calling. Screens the SDK starts are
 * taken from Robolectric's record of the next started intent and then built. Dialogs are polled
 * from the main looper until a new one shows.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.module.googleinappupdate.HiveModuleGoogleInAppUpdate
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import com.galvivo.plugin.EngineHarness
import com.google.android.gms.games.GamesListActivity
import com.google.android.gms.games.PlayGames
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The AuthV4 jobs that go through the SDK's modules: Play Games, device management, in-app update, customer center. */
@RunWith(RobolectricTestRunner::class)
class AuthV4ModulesJobTest {
    /**
     * A new harness is built before each test, and server and activity are getters, so they always
     * read the current test's harness rather than one captured earlier.
     */
    private lateinit var harness: EngineHarness
    private val server get() = harness.server
    private val activity get() = harness.activity

    @Before
    fun setUp() {
        harness = EngineHarness("AuthV4")
        harness.freshAuthV4()
    }

    @After
    fun tearDown() = harness.close()

    private fun code(answer: JSONObject) = harness.code(answer)

    /**
     * The extra text is appended raw after the handler field, so callers start it with a comma:
     * ",\"achievementId\":\"first_win\"" gives ,"handler":"h","achievementId":"first_win". Because
     * send is followed by awaitAnswer, each call blocks until the answer comes and returns only
     * its code.
     */
    private fun helper(method: String, extra: String = "") =
        harness.send(method, ",\"handler\":\"h\"$extra", bridge = "AuthV4.Helper").let { code(harness.awaitAnswer()) }

    /**
     * Assumes the first child of the screen's content root is a TextView; any other layout fails
     * here with a ClassCastException.
     */
    private fun screenText(screen: android.app.Activity) =
        (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString()

    @Test
    fun playGamesAnswersFromThePlayersAchievementsAndScores() {
        // These fields are static and outlive a test, so they are cleared and set here rather than
        // left to whatever an earlier test wrote.
        PlayGames.signedInPlayerId = "g-77"
        PlayGames.achievements.clear()
        PlayGames.scores.clear()
        PlayGames.achievements["first_win"] = PlayGames.Achievement()
        // ten_wins has 10 total steps, so it can take increments; first_win uses the default
        // Achievement.
        PlayGames.achievements["ten_wins"] = PlayGames.Achievement(totalSteps = 10)

        assertEquals("Success", helper("achievementsReveal", ",\"achievementId\":\"first_win\""))
        // An id missing from PlayGames.achievements ends in the call's own failure code instead of
        // Success.
        assertEquals("AuthV4GoogleResponseFailAchievementsReveal", helper("achievementsReveal", ",\"achievementId\":\"no_such\""))
        assertEquals("AuthV4GoogleResponseFailAchievementsUnlock", helper("achievementsUnlock", ",\"achievementId\":\"no_such\""))
        // Incrementing by 4 is what later shows on the list as "revealed 4/10".
        assertEquals("Success", helper("achievementsIncrement", ",\"achievementId\":\"ten_wins\",\"value\":4"))
        assertEquals("Success", helper("leaderboardsSubmitScore", ",\"leaderboardId\":\"high\",\"score\":1200"))
        // The lower second score of 900 still answers Success, but the leaderboard screen below
        // shows 1200, so it does not replace the higher one.
        assertEquals("Success", helper("leaderboardsSubmitScore", ",\"leaderboardId\":\"high\",\"score\":900"))

        assertEquals("Success", helper("showAchievements"))
        // showAchievements only starts an activity; its intent is read from the test activity and
        // built through setup so its text can be read.
        val achievements = Robolectric.buildActivity(GamesListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("first_win: revealed\nten_wins: revealed 4/10", screenText(achievements))
        assertEquals("Success", helper("showLeaderboard"))
        val leaderboards = Robolectric.buildActivity(GamesListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("high: 1200", screenText(leaderboards))

        // The player id comes with a server auth code issued for that player and the game's client id.
        com.galvivo.core.Configuration.googlePlayGamesServerClientId = "games-server"
        // Turns the listener callback into a return value: the callback stores its answer, idling
        // the main looper lets it run, and !! fails the test if no answer came.
        fun playerId(): Triple<String, String, String> {
            var answer: Triple<String, String, String>? = null
            ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
                override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) {
                    answer = Triple(resultAPI.code.name, googlePlayerId, authCode)
                }
            })
            shadowOf(Looper.getMainLooper()).idle()
            return answer!!
        }
        val (code, player, authCode) = playerId()
        assertEquals("Success" to "g-77", code to player)
        // serverAuthCodes maps each issued code to the player and client id it was issued for, so
        // this lookup ties the code to g-77 and "games-server".
        assertEquals("g-77" to "games-server", PlayGames.serverAuthCodes[authCode])

        // Signed out of Play Games, the calls end in their failure codes.
        PlayGames.signedInPlayerId = null
        // first_win exists, so this failure comes from being signed out and not from an unknown
        // id.
        assertEquals("AuthV4GoogleResponseFailAchievementsUnlock", helper("achievementsUnlock", ",\"achievementId\":\"first_win\""))
        // Signed out, the player id call answers AuthV4GoogleNotSupported with an empty id and an
        // empty auth code.
        assertEquals(Triple("AuthV4GoogleNotSupported", "", ""), playerId())
    }

    @Test
    fun anUpdateNoticeAsksGooglePlayAndShowsTheNoticeWhenThereIsNoUpdate() {
        assertTrue(AppUpdate.googleAppUpdate is HiveModuleGoogleInAppUpdate)
        // The maintenance entry is queued before setup so that setup receives it as the update
        // notice.
        server.maintenance.add(JSONObject().put("type", 2).put("title", "Update").put("message", "A new version").put("action", 1))
        harness.send("setup")
        // Play reports no update here, so the notice shows on its own screen.
        repeat(200) { if (shadowOf(activity).peekNextStartedActivity() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertEquals(HiveUiActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /** The next dialog the screen shows, once the server has answered. */
    private fun nextDialog(after: android.app.Dialog?): android.app.AlertDialog {
        // Polls up to 500 times with 10 ms sleeps (about 5 s), because the server answers off the
        // main thread. A dialog counts only if it is showing and differs by identity from after,
        // so the previous dialog, still the latest until the next appears, is never returned
        // twice.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            val latest = ShadowAlertDialog.getLatestAlertDialog()
            if (latest != null && latest !== after && latest.isShowing) return latest
            Thread.sleep(10)
        }
        throw AssertionError("no new dialog")
    }

    /**
     * Assumes the dialog's custom view is an EditText; the positive button submits what was set.
     */
    private fun type(dialog: android.app.AlertDialog, text: String) {
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun deviceManagementListsThePlayersDevicesAndRemovesOne() {
        harness.call("setup")
        val id = harness.call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        // Registers a second device for the guest's player id; it shows on the list as Device 2.
        server.signedInOn(id, "another-phone")
        harness.send("showDeviceManagement")
        // The account has no phone yet: the server asks for the SMS check first.
        val phone = nextDialog(null)
        type(phone, "01055550000")
        val sms = nextDialog(phone)
        // The server keeps the code it sent for each number in smsCodes, so the test types back
        // exactly that code.
        type(sms, server.smsCodes.getValue("01055550000"))
        val list = nextDialog(sms)
        assertEquals(listOf("Device 1 (this device)", "Device 2"), (0 until list.listView.count).map { list.listView.getItemAtPosition(it) })
        // Picks Device 2. The second choice on the dialog that follows leads to the shorter list
        // checked below.
        shadowOf(list).clickOnItem(1)
        val choices = nextDialog(list)
        shadowOf(choices).clickOnItem(1)
        val left = nextDialog(choices)
        assertEquals(listOf("Device 1 (this device)"), (0 until left.listView.count).map { left.listView.getItemAtPosition(it) })
        // Cancelling the list closes device management, and only then does the bridge answer
        // Success.
        left.cancel()
        assertEquals("Success", code(harness.awaitAnswer()))
    }
}
