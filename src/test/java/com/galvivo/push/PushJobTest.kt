/*
 * Checks push delivery under Robolectric from end to end: remote messages handed to the FCM
 * MessagingService, local pushes scheduled through AlarmManager, and the push agreement kept on
 * the harness's server. Whether a notice appears depends on whether the game is paused or resumed,
 * which the tests set by calling HiveActivity.onPause or onResume on the harness's activity before
 * each message. Work that runs off the main thread is awaited by polling against a deadline. The
 * loops sleep while waiting on background threads and idle the main looper for posted callbacks,
 * because Robolectric runs that looper only when told.
 */
package com.galvivo.push

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.plugin.EngineHarness
import com.galvivo.push.google.fcm.MessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushJobTest {
    private lateinit var harness: EngineHarness
    /**
     * Read through the current harness's activity each time, so every test sees its own
     * notification manager.
     */
    private val notifications get() = harness.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before
    fun setUp() {
        harness = EngineHarness()
    }

    @After
    fun tearDown() = harness.close()

    /**
     * Starts the service through Robolectric and passes it a RemoteMessage whose Bundle holds each
     * given pair as a string extra.
     */
    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.setupService(MessagingService::class.java)
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    @Test
    fun aRemotePushShowsANoticeWhoseTapReportsTheOpenAndStartsTheGame() {
        // The player has left the game. A push with nothing to say shows nothing.
        HiveActivity.onPause(harness.activity)
        // The message has no msg field, and the test expects no notification from it.
        receive("title" to "Event", "noticeID" to "6")
        assertEquals(0, shadowOf(notifications).size())

        // noticeID 7 becomes the notification id looked up below. bulk_id B1 is the value the open
        // report must carry, and className names the activity the tap must start.
        receive("title" to "Event", "msg" to "Double XP tonight", "noticeID" to "7", "open" to "Y", "bulk_id" to "B1",
            "className" to "com.example.GameActivity")
        val notice = shadowOf(notifications).getNotification(7)
        assertEquals("Double XP tonight", shadowOf(notice).contentText)

        // The tap is replayed by starting NotificationMessage with the intent saved in the
        // notice's PendingIntent. The open report reaches the server asynchronously, hence the
        // polling; after that the notice must be gone.
        val tap = shadowOf(notice.contentIntent).savedIntent
        Robolectric.buildActivity(NotificationMessage::class.java, tap).setup()
        val deadline = System.currentTimeMillis() + 5000
        while (harness.server.pushOpens.isEmpty() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        assertEquals("B1", harness.server.pushOpens.single().second)
        assertEquals(0, shadowOf(notifications).size())
        val game = shadowOf(harness.activity.application).nextStartedActivity
        assertEquals("com.example.GameActivity", game.component?.className)

        // While the game is on screen a push shows only if the game asked for that.
        HiveActivity.onResume(harness.activity)
        // While the game is resumed and no foreground setting is made, this push is dropped. After
        // setForegroundPush with PushSetting(true, false), the same push shows.
        receive("msg" to "Raid starts", "noticeID" to "8")
        assertEquals(0, shadowOf(notifications).size())
        Push.setForegroundPush(Push.PushSetting(true, false)) { _, _ -> }
        receive("msg" to "Raid starts", "noticeID" to "8")
        assertEquals(1, shadowOf(notifications).size())
    }

    @Test
    fun aLocalPushShowsItsNoticeWhenItsTimeComes() {
        // after = 60 is why the clock is moved ahead by exactly 60 seconds before the alarm is
        // checked and fired.
        val push = Push.LocalPush().apply { noticeID = 3; title = "Energy"; msg = "Your energy is full"; after = 60 }
        var registered: Int? = null
        Push.registerLocalPush(push) { _, localPush -> registered = localPush.noticeID }
        // The registration callback runs when the main looper is idled, but the alarm is set from
        // another thread and must be polled for with sleeps.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, registered)
        val alarms = shadowOf(harness.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The registration runs off the main thread.
        val deadline = System.currentTimeMillis() + 5000
        while (alarms.scheduledAlarms.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        val alarm = alarms.scheduledAlarms.single()
        // The alarm fires while the player is away from the game.
        HiveActivity.onPause(harness.activity)
        // Robolectric's AlarmManager only records alarms, so the test moves the clock on and sends
        // the alarm's PendingIntent itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        assertTrue(alarm.triggerAtMs <= android.os.SystemClock.elapsedRealtime())
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Your energy is full", shadowOf(shadowOf(notifications).getNotification(3)).contentText)

        // A push taken back before its time never rings.
        val before = alarms.scheduledAlarms.size
        val later = System.currentTimeMillis() + 5000
        Push.registerLocalPush(Push.LocalPush().apply { noticeID = 4; msg = "Later"; after = 600 }) { _, _ -> }
        while (alarms.scheduledAlarms.size == before && System.currentTimeMillis() < later) Thread.sleep(10)
        assertEquals(before + 1, alarms.scheduledAlarms.size)
        // Unregistering also runs off the main thread, so the count is polled until the alarm is
        // gone. Both waits share the one five-second deadline.
        Push.unregisterLocalPush(4)
        while (alarms.scheduledAlarms.size > before && System.currentTimeMillis() < later) Thread.sleep(10)
        assertEquals(before, alarms.scheduledAlarms.size)
    }

    @Test
    fun thePlayersPushAgreementIsKeptOnTheServer() {
        // The agreement belongs to the device the account setup names.
        AuthV4Impl.memoryReset()
        AuthV4Impl.isSetup = false
        harness.send("setup", bridge = "AuthV4")
        harness.awaitAnswer()
        var answer: Push.RemotePush? = null
        // The agreement is written and awaited on the server first, then read back, with both
        // waits sharing one deadline. RemotePush(false, true) must come back as isAgreeNotice
        // false and isAgreeNight true.
        Push.setRemotePush(Push.RemotePush(false, true)) { _, _ -> }
        val deadline = System.currentTimeMillis() + 5000
        while (harness.server.pushAgreements.isEmpty() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        Push.getRemotePush { result, remotePush -> if (result.isSuccess) answer = remotePush }
        while (answer == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, answer!!.isAgreeNotice)
        assertEquals(true, answer!!.isAgreeNight)
    }
}
