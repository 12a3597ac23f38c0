package com.galvivo.authv4

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.HiveActivity
import com.galvivo.plugin.HivePlugin
import com.galvivo.protocol.UrlManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.PlatformServer

@RunWith(RobolectricTestRunner::class)
class AuthV4JobTest {
    private lateinit var server: PlatformServer
    private val engine = ByteArrayOutputStream()
    private val out = System.out

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        server = PlatformServer().start()
        UrlManager.serverUrl = server.baseUrl
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity, null)
        HiveActivity.onStart(activity)
        HiveActivity.onResume(activity)
        System.setOut(PrintStream(engine, true))
    }

    @After
    fun tearDown() {
        System.setOut(out)
        server.close()
        UrlManager.serverUrl = null
    }

    /** Sends one engine call and waits for the engine's answer line to the receiver. */
    private fun call(method: String, extra: String = ""): JSONObject {
        engine.reset()
        HivePlugin.callNative("{\"class\":\"AuthV4\",\"method\":\"$method\",\"target\":\"Receiver\"$extra}")
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) {
            looper.idle()
            engine.toString().lineSequence().firstOrNull { it.startsWith("Receiver.callEngine ") }?.let {
                return JSONObject(it.removePrefix("Receiver.callEngine "))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $method; engine got: $engine")
    }

    @Test
    fun setupThenGuestSignInGivesTheServersPlayer() {
        val setup = call("setup")
        assertEquals(setup.toString(), 0, setup.getJSONObject("resultAPI").getInt("errorCode"))

        val signIn = call("signIn", ",\"providerType\":\"GUEST\"")
        assertEquals(signIn.toString(), 0, signIn.getJSONObject("resultAPI").getInt("errorCode"))
        val playerId = signIn.getJSONObject("playerInfo").getLong("playerId")
        assertEquals(playerId, server.players.values.single().getLong("player_id"))
    }

    @Test
    fun signOutEndsTheSavedSession() {
        call("setup")
        call("signIn", ",\"providerType\":\"GUEST\"")
        val signOut = call("signOut")
        assertEquals(signOut.toString(), 0, signOut.getJSONObject("resultAPI").getInt("errorCode"))
        assertEquals(0, JSONObject(HivePlugin.callNative("{\"class\":\"AuthV4\",\"method\":\"getPlayerInfo\",\"target\":\"Receiver\"}"))
            .getJSONObject("getPlayerInfo").length())
        // With the session gone, an automatic sign-in has nothing to resume.
        val auto = call("signIn", ",\"providerType\":\"AUTO\"")
        assertEquals(auto.toString(), "AuthV4SessionNotExist", auto.getJSONObject("resultAPI").getString("code"))
    }

    @Test
    fun checkMaintenanceGivesTheServersNotices() {
        call("setup")
        server.maintenance.add(JSONObject().put("type", 1).put("title", "Update").put("message", "Down until noon").put("action", 2))
        val answer = call("checkMaintenance", ",\"isShow\":false")
        val notice = answer.getJSONArray("AuthV4MaintenanceInfoList").getJSONObject(0)
        assertEquals(answer.toString(), "Down until noon", notice.getString("message"))
    }
}
