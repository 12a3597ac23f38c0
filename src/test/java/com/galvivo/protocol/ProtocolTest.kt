/*
 * Drives Protocol requests of four families (sign-in, download provision, guest login and push
 * token registration) against the harness's server, then checks both the answers and what the
 * server recorded. A new EngineHarness is made before each test and closed after it, so server
 * state such as tokens and dropped connections starts over each time. Each request wraps a request
 * type in Protocol, sets its params and calls request(). The plain form returns the protocol,
 * whose response is read at once. The callback form is awaited by idling the main looper.
 */
package com.galvivo.protocol

import android.os.Looper
import com.galvivo.core.HiveKeys
import com.galvivo.core.Result
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.push.TokenReg
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.galvivo.plugin.EngineHarness

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private lateinit var harness: EngineHarness
    /**
     * A getter rather than a stored value, so it always reads the harness that setUp made for the
     * current test.
     */
    private val server get() = harness.server

    @Before
    fun setUp() {
        harness = EngineHarness()
    }

    @After
    fun tearDown() = harness.close()

    /**
     * A null did goes into setParam unchanged; the round-trip test expects the server to refuse
     * that request with 4001.
     */
    private fun signIn(did: String?) = Protocol { SignIn() }.setParam(HiveKeys.KEY_did, did).request().response

    @Test
    fun signedFamilyRoundTripCarriesThePlayerAndItsToken() {
        val first = signIn("device-1")
        assertTrue(first.isSuccess)
        assertEquals(0, first.resultCode)
        val playerId = first.data!!.getLong("player_id")
        // The token comes back in the Authorization header and must map to the same player id in
        // the server's token table.
        val token = first.header["Authorization"]!!
        assertEquals(playerId, server.tokens[token])

        val again = signIn("device-1")
        assertEquals(playerId, again.data!!.getLong("player_id"))
        // The same device keeps its player id, but a second sign-in must carry a different token.
        assertNotEquals(token, again.header["Authorization"])
        // putCI filled the common fields the request declared and did not set.
        assertEquals("android", server.calls.last().body.getString("os"))

        val refused = signIn(null)
        assertFalse(refused.isSuccess)
        assertEquals(4001, refused.resultCode)
    }

    @Test
    fun provisionHashedAndPlainFamiliesRoundTrip() {
        val download = Protocol { AddDownload() }.setParam(HiveKeys.KEY_did, "device-2").request().response
        assertTrue(download.isSuccess)
        // Without a did, the download call is expected to fail with result code 1001.
        assertEquals(1001, Protocol { AddDownload() }.request().response.resultCode)

        val guest = Protocol { GuestLogin() }.setParam(HiveKeys.KEY_did, "device-2").request().response
        assertTrue(guest.isSuccess)
        assertEquals(server.guestVids["device-2"], guest.guestVid)

        val push = Protocol { TokenReg() }.setParam(HiveKeys.KEY_did, "device-2")
            .setParam(HiveKeys.KEY_gcm_token, "fcm-token").request().response
        assertTrue(push.isSuccess)
        assertEquals("fcm-token", server.pushTokens["device-2"])
    }

    @Test
    fun aBrokenConnectionIsTriedOnceMoreUnlessRetryIsOff() {
        // dropNext(1) breaks one connection. The default request tries again and succeeds, while
        // setRetryNetwork(false) gives up after that one failure and reports NotConnected.
        server.dropNext(1)
        assertTrue(signIn("device-3").isSuccess)

        server.dropNext(1)
        val once = Protocol { SignIn() }.setParam(HiveKeys.KEY_did, "device-3").setRetryNetwork(false).request().response
        assertFalse(once.isSuccess)
        assertEquals(Result.Code.NotConnected, once.result.code)

        // With the server closed every try fails, so even the retrying request ends in
        // NotConnected.
        server.close()
        assertEquals(Result.Code.NotConnected, signIn("device-3").result.code)
    }

    @Test
    fun anAsyncRequestAnswersOnTheMainThread() {
        var answered: SignIn? = null
        Protocol { SignIn() }.setParam(HiveKeys.KEY_did, "device-4").request { answered = it }
        // Robolectric runs posted main-looper work only when idled, so the loop sleeps and idles
        // until the callback fires or ten seconds pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (answered == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(answered!!.response.isSuccess)
    }
}
