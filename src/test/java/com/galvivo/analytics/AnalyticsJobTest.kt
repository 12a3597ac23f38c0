/*
 * Robolectric tests of Analytics against the EngineHarness's server. A log queued with
 * sendAnalyticsLog arrives there as a game-category log, revenue is price times item count
 * whatever the default locale, and consent answers given on the consent dialog come back without
 * the dialog the next time.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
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
    /**
     * Each test builds its own harness and closes it afterwards.
     */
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
        // Compared against the count before the call, so exactly one more log must be waiting
        // afterwards.
        val waiting = Analytics.remainAnalyticsLogCount
        assertTrue(Analytics.sendAnalyticsLog(JSONObject().put("event", "level_up").put("level", 4)))
        assertEquals(waiting + 1, Analytics.remainAnalyticsLogCount)
        // The logs go out once per send cycle, a few at a time.
        repeat(300) {
            // Advances the main looper's clock by one simulated second per pass, for up to 300
            // passes, with a short real sleep so work on other threads can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (server.analyticsLogs.any { it.optString("category") == "game" }) return@repeat
            Thread.sleep(10)
        }
        // single fails if the server got no game log or more than one.
        assertEquals("level_up", server.analyticsLogs.single { it.optString("category") == "game" }.getString("event"))
    }

    @Test
    fun aPurchasesRevenueReadsItsPriceTheSameUnderAnyDeviceLanguage() {
        val language = java.util.Locale.getDefault()
        // Under the German default locale the decimal separator is a comma; the revenue must still
        // be 0.99 times 3, which is 2.97.
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        try {
            assertEquals(2.97, Analytics.AnalyticsRevenue(price = 0.99.toString(), itemCount = 3).revenue, 1e-9)
        } finally {
            java.util.Locale.setDefault(language)
        }
    }

    @Test
    fun consentAnswersAreKeptUntilTheyExpire() {
        val mode = Analytics.ConsentMode.Builder().apply {
            setTitle("Privacy")
            setCompanyName("Galvivo Games")
            setPrivacyPolicy("https://games.example/privacy")
            addConsentForm(Analytics.ConsentMode.ConsentForm("main").apply {
                retentionPeriod = 12; dataUsageTitle = "Usage"; personalizationTitle = "Ads"
                dataUsageDescription = "We count play sessions"; personalizationDescription = "Ads that fit you"
            })
            addConsentForm(Analytics.ConsentMode.ConsentForm("adjust").apply {
                retentionPeriod = 12; dataUsageTitle = "Attribution"; dataUsageDescription = "Which ad brought you"; personalizationTitle = "Matching"
            })
        }.build()
        val answers = mutableListOf<List<Analytics.ConsentMode.ConsentStatus>>()
        val listener = object : Analytics.ConsentModeListener {
            override fun onConsentModeDismissed(result: com.galvivo.ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) {
                answers.add(statusList)
            }
        }
        // No answers are kept yet, so this call shows the consent dialog.
        Analytics.showConsentModeIfRequire(true, mode, listener)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The screen shows the game's texts: company, policy address as a link, each form's descriptions.
        val about = shadowOf(dialog).view as TextView
        assertEquals("Galvivo Games\nhttps://games.example/privacy", about.text.toString())
        assertEquals("https://games.example/privacy", about.urls.single().url)
        // Each item shows a form's title with its description, data usage before personalization,
        // with forms in the order they were added; a title without a description stands alone.
        assertEquals(listOf("Usage\nWe count play sessions", "Ads\nAds that fit you", "Attribution\nWhich ad brought you", "Matching"),
            shadowOf(dialog).items.map { it.toString() })
        // Checking item 0 grants the main form's data usage; its personalization item stays
        // unchecked, so it reads false after the positive button is pressed.
        shadowOf(dialog).clickOnItem(0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(answers.single().first().isGrantedDataUsage)
        assertEquals(false, answers.single().first().isGrantedPersonalization)

        // Kept and not expired: asked again, the game gets the answer without the screen.
        ShadowAlertDialog.reset()
        Analytics.showConsentModeIfRequire(true, mode, listener)
        // No new dialog appears, and the listener gets the kept answer again.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(answers.last().first().isGrantedDataUsage)
    }
}
