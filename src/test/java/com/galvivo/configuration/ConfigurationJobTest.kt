/*
 * Checks Configuration in two ways: zone and app id read from hive_config at start, with values
 * set through the API surviving a reread, and metadata fetched from the harness's server once and
 * then answered locally. metaData turns the callback into a return value. It idles the main looper
 * up to 300 times, 10 ms apart, and fails if nothing arrives.
 */
package com.galvivo.configuration

import android.os.Looper
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.core.configuration.HiveZoneType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.galvivo.plugin.EngineHarness

@RunWith(RobolectricTestRunner::class)
class ConfigurationJobTest {
    private lateinit var harness: EngineHarness
    private val server get() = harness.server

    @Before
    fun setUp() {
        harness = EngineHarness()
    }

    @After
    fun tearDown() = harness.close()

    private fun metaData(key: String, forceReload: Boolean): Pair<ResultAPI, String> {
        var answer: Pair<ResultAPI, String>? = null
        Configuration.getMetaData(key, forceReload) { result, data -> answer = result to data }
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            // repeat is inline, so this return leaves metaData itself with the answer, not only
            // the lambda.
            answer?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no metadata answer")
    }

    @Test
    fun settingsReadAtStartGiveWayToTheGamesOwn() {
        assertEquals(HiveZoneType.SANDBOX, Configuration.getZone())
        assertEquals("com.daldavel.chronicles.android.google.us.normal", Configuration.appId)
        Configuration.setZone(HiveZoneType.REAL)
        Configuration.setGameLanguage("ko")
        // Setup reads hive_config again; what the game set through the API stays.
        assertTrue(ConfigurationImpl.parseXmlConfigurationFile())
        assertEquals(HiveZoneType.REAL, Configuration.getZone())
        assertEquals("ko", Configuration.getGameLanguage())
    }

    @Test
    fun metaDataComesFromTheServerOnceThenFromTheCache() {
        val (result, gameId) = metaData("game_id", true)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(Configuration.appId, gameId)
        // With forceReload false, an unknown key answers an empty string.
        assertEquals("", metaData("no_such_key", false).second)
        // Only one metadataInitInteraction call reached the server across both lookups, so the
        // second lookup was answered from the cache.
        assertEquals(1, server.calls.count { it.path == "provision/metadataInitInteraction" })
    }
}
