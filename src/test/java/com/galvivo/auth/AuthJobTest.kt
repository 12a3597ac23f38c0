package com.galvivo.auth

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.HiveActivity
import com.galvivo.base.Property
import com.galvivo.plugin.HivePlugin
import com.galvivo.protocol.UrlManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.PlatformServer

@RunWith(RobolectricTestRunner::class)
class AuthJobTest {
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
        // Each test is a first start on a fresh device.
        AuthImpl.memoryReset()
        AuthImpl.isInitialize = false
        AuthImpl.isInProgressInitialize = false
        listOf(AuthKeys.GUEST_VID, AuthKeys.GUEST_SESSION_KEY, AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_SESSION_KEY).forEach { Property.INSTANCE.setValue(it, "") }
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
        HivePlugin.callNative("{\"class\":\"Auth\",\"method\":\"$method\",\"target\":\"Receiver\"$extra}")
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
    fun initializeThenGuestLoginGivesTheServersGuest() {
        val init = call("initialize")
        assertEquals(init.toString(), 0, init.getJSONObject("resultAPI").getInt("errorCode"))
        assertEquals("GUEST", init.getJSONObject("authInitResult").getString("loginType"))

        val login = call("login", ",\"loginType\":\"GUEST\"")
        assertEquals(login.toString(), 0, login.getJSONObject("resultAPI").getInt("errorCode"))
        assertEquals(server.guestVids.values.single(), login.getJSONObject("currentAccount").getString("vid"))
    }

    @Test
    fun sessionsAreKeptUntilTheServersLimitThenReportedTogether() {
        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, "2")
        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, "0")
        Property.INSTANCE.removeValue(AuthKeys.SESSION_DATA)
        AuthVerifier.startSession()
        assertEquals(1, org.json.JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)).length())
        AuthVerifier.startSession()
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (Property.INSTANCE.getValue(AuthKeys.SESSION_DATA) == null) return@repeat
            Thread.sleep(10)
        }
        val reported = server.calls.single { it.path == "activeuser/sessionLog" }
        assertEquals(2, reported.body.getJSONArray("sessions").length())
        assertEquals(null, Property.INSTANCE.getValue(AuthKeys.SESSION_DATA))
    }

    @Test
    fun logoutEndsTheSessionAndTheAccountIsGone() {
        call("initialize")
        call("login", ",\"loginType\":\"GUEST\"")
        val logout = call("logout")
        assertEquals(logout.toString(), 0, logout.getJSONObject("resultAPI").getInt("errorCode"))
        val account = JSONObject(HivePlugin.callNative("{\"class\":\"Auth\",\"method\":\"getAccount\",\"target\":\"Receiver\"}"))
        assertTrue(account.getJSONObject("getAccount").isNull("vid"))
    }
}
