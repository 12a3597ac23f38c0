package com.galvivo.analytics

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import java.time.Duration
import com.galvivo.Analytics
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.galvivo.plugin.EngineHarness

@RunWith(RobolectricTestRunner::class)
class AnalyticsJobTest {
    private lateinit var harness: EngineHarness
    private val server get() = harness.server

    @Before
    fun setUp() {
        harness = EngineHarness()
    }

    @After
    fun tearDown() = harness.close()

    @Test
    fun theGamesLogsReachTheServer() {
        val waiting = Analytics.remainAnalyticsLogCount
        assertTrue(Analytics.sendAnalyticsLog(JSONObject().put("event", "level_up").put("level", 4)))
        assertEquals(waiting + 1, Analytics.remainAnalyticsLogCount)
        // The logs go out once per send cycle, a few at a time.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (server.analyticsLogs.any { it.optString("category") == "game" }) return@repeat
            Thread.sleep(10)
        }
        assertEquals("level_up", server.analyticsLogs.single { it.optString("category") == "game" }.getString("event"))
    }

    @Test
    fun consentAnswersAreKeptUntilTheyExpire() {
        val mode = Analytics.ConsentMode.Builder().apply {
            setTitle("Privacy")
            addConsentForm(Analytics.ConsentMode.ConsentForm("main").apply {
                retentionPeriod = 12; dataUsageTitle = "Usage"; personalizationTitle = "Ads"
            })
        }.build()
        val answers = mutableListOf<List<Analytics.ConsentMode.ConsentStatus>>()
        val listener = object : Analytics.ConsentModeListener {
            override fun onConsentModeDismissed(result: com.galvivo.ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) {
                answers.add(statusList)
            }
        }
        Analytics.showConsentModeIfRequire(true, mode, listener)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(dialog).clickOnItem(0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answers.single().single().isGrantedDataUsage)
        assertEquals(false, answers.single().single().isGrantedPersonalization)

        // Kept and not expired: asked again, the game gets the answer without the screen.
        ShadowAlertDialog.reset()
        Analytics.showConsentModeIfRequire(true, mode, listener)
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(answers.last().single().isGrantedDataUsage)
    }
}
