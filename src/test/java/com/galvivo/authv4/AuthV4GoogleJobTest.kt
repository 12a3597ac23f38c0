package com.galvivo.authv4

import android.os.Looper
import com.galvivo.plugin.EngineHarness
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * GOOGLE sign-in. The provider object finds the Google module once, with the app of its first use,
 * and Robolectric keeps objects between tests in one JVM: this class runs in a JVM of its own (pom).
 */
@RunWith(RobolectricTestRunner::class)
class AuthV4GoogleJobTest {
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

    private fun call(method: String, extra: String = "") = harness.call(method, extra)

    private fun awaitAnswer() = harness.awaitAnswer()

    private fun code(answer: JSONObject) = harness.code(answer)

    /** Google's sign-in screen answers the module's request: the player's Google account, or a cancel (null). */
    private fun answerGoogleSignIn(googleId: String?) {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        var started: android.content.Intent? = null
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            started = shadowOf(app).nextStartedActivity ?: shadowOf(activity).nextStartedActivity
            // The module's own screen; Google's screen that it starts is answered below.
            if (started?.component?.className == HiveUiActivity::class.java.name) break
            Thread.sleep(10)
        }
        val screen = Robolectric.buildActivity(HiveUiActivity::class.java, started).setup().get()
        val request = shadowOf(screen).nextStartedActivityForResult
        val account = googleId?.let {
            com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(JSONObject().put("id", it).put("tokenId", "id-token-$it")
                .put("expirationTime", "${System.currentTimeMillis() / 1000 + 3600}").put("grantedScopes", org.json.JSONArray()).put("obfuscatedIdentifier", it).toString())
        }
        shadowOf(screen).receiveResult(request.intent, if (account != null) android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED,
            account?.let { android.content.Intent().putExtra("googleSignInAccount", it) })
    }

    @Test
    fun aGoogleAccountSignsInToItsOwnPlayerAndConflictsWhenConnectedElsewhere() {
        // The device has Play services, and the game has its Google server client id.
        shadowOf(activity.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "com.google.android.gms" })
        com.galvivo.core.Configuration.googleServerClientId = "game-web-client"
        server.idps.add("GOOGLE")
        call("setup")
        harness.send("signIn", ",\"providerType\":\"GOOGLE\"")
        answerGoogleSignIn("g-1001")
        val player = awaitAnswer().getJSONObject("playerInfo").getLong("playerId")
        assertEquals(player, server.owners["GOOGLE:g-1001"])
        call("signOut")
        harness.send("signIn", ",\"providerType\":\"GOOGLE\"")
        answerGoogleSignIn("g-1001")
        assertEquals(player, awaitAnswer().getJSONObject("playerInfo").getLong("playerId"))
        call("signOut")

        val guest = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        harness.send("connect", ",\"providerType\":\"GOOGLE\"")
        answerGoogleSignIn("g-2002")
        assertEquals("Success", code(awaitAnswer()))
        assertEquals(guest, server.owners["GOOGLE:g-2002"])
        call("disconnect", ",\"providerType\":\"GOOGLE\"")
        // g-1001 already has its own player: connecting it to the guest conflicts.
        harness.send("connect", ",\"providerType\":\"GOOGLE\"")
        answerGoogleSignIn("g-1001")
        assertEquals("AuthV4ConflictPlayer", code(awaitAnswer()))
        call("resolveConflict")

        // The player cancels Google's sign-in.
        harness.send("connect", ",\"providerType\":\"GOOGLE\"")
        answerGoogleSignIn(null)
        assertEquals("AuthV4GoogleResponseFailLogin", code(awaitAnswer()))
    }

}
