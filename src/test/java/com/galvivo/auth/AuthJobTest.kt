/*
 * Runs the Auth module end to end under Robolectric through an EngineHarness that sends
 * engine-style method calls and hands back their JSON answers, while the harness's server records
 * what the module reports and can be given data beforehand. setUp builds a fresh harness for
 * "Auth", clears the module's memory and flags, and blanks its saved keys, so every test begins as
 * a first start and no test depends on another's order. Tests that reach a screen drive it by
 * hand. They idle the main looper, build a HiveUiActivity from the intent the game activity
 * recorded, then feed addresses to its WebView or touches to its views. Social and store calls
 * answer through listeners whose results go into a queue that awaitSocial polls.
 */
package com.galvivo.auth

import android.os.Looper
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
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
import com.galvivo.plugin.EngineHarness

@RunWith(RobolectricTestRunner::class)
class AuthJobTest {
    /**
     * Rebuilt in each setUp and closed in tearDown; as lateinit it throws if anything reads it
     * before setUp has run.
     */
    private lateinit var harness: EngineHarness
    /**
     * A getter rather than a stored value, so it always reads the server of the current test's
     * harness and never one kept from an earlier test.
     */
    private val server get() = harness.server

    @Before
    fun setUp() {
        harness = EngineHarness("Auth")
        // Each test is a first start on a fresh device.
        AuthImpl.memoryReset()
        // Both flags are lowered together with memoryReset, so the next initialize starts from the
        // same flag state as a first launch instead of one left behind by an earlier test.
        AuthImpl.isInitialize = false
        AuthImpl.isInProgressInitialize = false
        // The saved guest and account ids, session keys, authorized flag and social uid and token
        // are all overwritten, so neither initialize nor login can resume a player saved by
        // another test.
        listOf(AuthKeys.GUEST_VID, AuthKeys.GUEST_SESSION_KEY, AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_SESSION_KEY,
            AuthKeys.IS_AUTHORIZED, com.galvivo.social.SocialKeys.UID, com.galvivo.social.SocialKeys.UID_SESSION_TOKEN).forEach { Property.INSTANCE.setValue(it, "") }
    }

    /**
     * JUnit runs this after every test, including failing ones, so each harness is closed before
     * the next setUp builds another.
     */
    @After
    fun tearDown() = harness.close()

    /**
     * extra is a JSON fragment that begins with a comma, such as ,"loginType":"GUEST"; the tests
     * read the answer as a JSONObject.
     */
    private fun call(method: String, extra: String = "") = harness.call(method, extra)

    /**
     * Waits for the answer to a request made with send, which unlike call does not wait itself.
     */
    private fun awaitAnswer() = harness.awaitAnswer()

    @Test
    fun initializeThenGuestLoginGivesTheServersGuest() {
        val init = call("initialize")
        assertEquals(init.toString(), 0, init.getJSONObject("resultAPI").getInt("errorCode"))
        // A fresh device with nothing saved is expected to come back from initialize as a GUEST
        // login.
        assertEquals("GUEST", init.getJSONObject("authInitResult").getString("loginType"))
        // The install is reported once (the promotion module's cpi).
        repeat(200) { if (server.promotionLogs.none { it.first == "cpi" }) Thread.sleep(10) }
        // single fails if cpi was logged no times or more than once, so this also checks that the
        // install was reported exactly once.
        assertEquals("v1", server.promotionLogs.single { it.first == "cpi" }.second.getString("vid_type"))

        // A login type the SDK doesn't know is dropped; the game goes on.
        harness.send("login", ",\"loginType\":\"NOPE\"")
        // Idling runs whatever the module posted to the main thread before the answers are
        // counted, so a late answer cannot slip past the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, harness.answerCount())
        val login = call("login", ",\"loginType\":\"GUEST\"")
        assertEquals(login.toString(), 0, login.getJSONObject("resultAPI").getInt("errorCode"))
        // The login's vid has to match the one guest vid the server handed out; single also checks
        // that only one was issued.
        assertEquals(server.guestVids.values.single(), login.getJSONObject("currentAccount").getString("vid"))
    }

    @Test
    fun sessionsAreKeptUntilTheServersLimitThenReportedTogether() {
        // A limit of two sessions means the second startSession reaches it; SESSION_DATA is
        // removed so the count starts from nothing.
        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, "2")
        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, "0")
        Property.INSTANCE.removeValue(AuthKeys.SESSION_DATA)
        AuthVerifier.startSession()
        // After the first session nothing has been sent yet, and the stored JSON array holds
        // exactly one entry.
        assertEquals(1, org.json.JSONArray(Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)).length())
        AuthVerifier.startSession()
        // Up to 300 rounds of about 10 ms; return@repeat only ends the current round, so once the
        // data is gone the remaining rounds just idle without sleeping.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (Property.INSTANCE.getValue(AuthKeys.SESSION_DATA) == null) return@repeat
            Thread.sleep(10)
        }
        // single checks that both sessions went out in one sessionLog report and not one report
        // each.
        val reported = server.calls.single { it.path == "activeuser/sessionLog" }
        assertEquals(2, reported.body.getJSONArray("sessions").length())
        // Once reported, the locally kept list is removed rather than left empty.
        assertEquals(null, Property.INSTANCE.getValue(AuthKeys.SESSION_DATA))
    }

    @Test
    fun logoutEndsTheSessionAndTheAccountIsGone() {
        call("initialize")
        call("login", ",\"loginType\":\"GUEST\"")
        val logout = call("logout")
        assertEquals(logout.toString(), 0, logout.getJSONObject("resultAPI").getInt("errorCode"))
        // getAccount is read through the harness's plain getter; after logout its vid is JSON
        // null.
        val account = JSONObject(harness.plain("getAccount"))
        assertTrue(account.getJSONObject("getAccount").isNull("vid"))
    }

    /**
     * Depth-first search through the view tree that returns the view itself if it is a WebView,
     * otherwise the first WebView found in child order, or null when there is none.
     */
    private fun firstWebView(view: android.view.View): android.webkit.WebView? = view as? android.webkit.WebView
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { firstWebView(group.getChildAt(it)) } }

    /** A V1 login with the membership account of [member], through the social login page. */
    private fun accountLogin(member: String): JSONObject {
        // Asking for an ACCOUNT login makes the module start its login screen instead of answering
        // at once.
        harness.send("login", ",\"loginType\":\"ACCOUNT\"")
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric records started activities but does not launch them, so the screen is built
        // from the intent the game activity recorded and taken through setup by hand.
        val screen = Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java, shadowOf(harness.activity).nextStartedActivity).setup().get()
        val page = firstWebView(screen.window.decorView)!!
        // sendForm signs the member in on the server, and the address it returns is given to the
        // page's WebViewClient as if the page had navigated there; that navigation is what ends
        // the login.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, harness.sendForm("socialweb/login", "member=$member"))
        return awaitAnswer()
    }

    @Test
    fun anAccountLoginMakesTheDevicesGuestTheMembersAccount() {
        call("initialize")
        val guest = call("login", ",\"loginType\":\"GUEST\"").getJSONObject("currentAccount").getString("vid")
        val login = accountLogin("alice")
        assertEquals(login.toString(), "ACCOUNT", login.getString("loginType"))
        // The device's guest vid carries over as the member's account vid, and the server's
        // account entry for alice points at it.
        assertEquals(guest, login.getJSONObject("currentAccount").getString("vid"))
        assertEquals(guest, server.accountVids[server.members["alice"]])
    }

    @Test
    fun aMemberKeepsASocialProfileAndWritesToOtherMembers() {
        call("initialize")
        val vid = accountLogin("alice").getJSONObject("currentAccount").getString("vid")
        // Only puts bob on the server as a member so that server.members has his uid; the returned
        // address is not used.
        harness.sendForm("socialweb/login", "member=bob")
        // Listeners may answer on any thread, so their results go into a thread-safe queue that
        // awaitSocial polls.
        val answers = java.util.concurrent.LinkedBlockingQueue<Any>()
        val profiles = object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>) {
                // A failure adds the result code in place of a name list, so a failing assertion
                // shows the code.
                answers.add(if (result.isSuccess) profileList.map { it.userName } else result.code)
            }
        }
        SocialHive.setMyProfile("Alice the Brave", profiles)
        assertEquals(listOf("Alice the Brave"), awaitSocial(answers))
        // Reading back the player's own vid shows that the profile name was stored on the server,
        // not only echoed by setMyProfile.
        SocialHive.getProfiles(arrayOf(vid), profiles)
        assertEquals(listOf("Alice the Brave"), awaitSocial(answers))
        val bob = server.members["bob"]!!
        // The message goes to bob's member uid, and the server keeps it in a list under that uid.
        SocialHive.sendMessage(SocialHive.MessageContent().apply { uid = bob; message = "Raid at noon" }, object : SocialHive.SendMessageListener {
            override fun onSendMessage(result: ResultAPI) { answers.add(result.isSuccess) }
        })
        assertEquals(true, awaitSocial(answers))
        assertEquals(listOf("Raid at noon"), server.messages[bob])
    }

    @Test
    fun theSocialPagesOpenOnTheirOwnScreenAndCloseBackToTheGame() {
        val gameView = android.widget.TextView(harness.activity)
        // The game's own view is put in place first, so the test can check after each screen
        // closes that it is still the content view.
        harness.activity.setContentView(gameView)
        call("initialize")
        val vid = accountLogin("alice").getJSONObject("currentAccount").getString("vid")
        val answers = java.util.concurrent.LinkedBlockingQueue<Any>()
        val listener = object : SocialHive.ShowHiveDialogListener {
            override fun onShowHiveDialog(result: ResultAPI) { answers.add(result.code) }
        }
        // The page's close link, the back key, and a tap on the top bar's arrow or its words.
        for ((type, leave) in listOf(SocialHive.HiveDialogType.HOME to "page", SocialHive.HiveDialogType.USER to "back",
                SocialHive.HiveDialogType.HOME to "social_BackToGameArrow", SocialHive.HiveDialogType.HOME to "social_BackToGame")) {
            // The USER dialog needs the player's vid; HOME is given an empty string.
            SocialHive.showHiveDialog(type, if (type == SocialHive.HiveDialogType.USER) vid else "", listener)
            shadowOf(Looper.getMainLooper()).idle()
            val screen = Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java, shadowOf(harness.activity).nextStartedActivity).setup()
            val page = firstWebView(screen.get().window.decorView)!!
            when (leave) {
                "page" -> shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "c2shub://close")
                "back" -> screen.get().onBackPressed()
                else -> {
                    // getViewId resolves the bar's view by its name; a down then an up at (2, 2)
                    // makes a tap.
                    val bar = screen.get().findViewById<android.view.View>(com.galvivo.ui.Resource.getViewId(screen.get(), leave))
                    listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)
                        .forEach { bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, it, 2f, 2f, 0)) }
                    // Advancing the clock 200 ms lets delayed work posted by the tap run before
                    // the answer is awaited.
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
                }
            }
            // Every way of leaving gives the same closed code, and the screen has to be finishing.
            assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed, awaitSocial(answers))
            assertTrue(screen.get().isFinishing)
            screen.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle()
            // After the screen is destroyed and the looper idled, nothing more is queued, so each
            // close answered only once.
            assertEquals(null, answers.poll())
            assertEquals(gameView, harness.activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))
        }
    }

    @Test
    fun friendsBadgeAndInvitationsComeFromWhatTheServerKeepsForTheMember() {
        call("initialize")
        accountLogin("alice")
        val alice = server.members.getValue("alice")
        // Each member is signed in on the server first so that it has a uid; the pair is
        // destructured in list order.
        val (bob, carol) = listOf("bob", "carol").map { harness.sendForm("socialweb/login", "member=$it"); server.members.getValue(it) }
        // The server is given alice's state directly: bob and carol as friends, a game account for
        // bob only, and one waiting message.
        server.friends[alice] = mutableSetOf(bob, carol)
        server.accountVids[bob] = "bob-game-account"
        server.messages[alice] = mutableListOf("Raid at noon")
        val answers = java.util.concurrent.LinkedBlockingQueue<Any>()
        SocialHive.sendInvitationMessage(SocialHive.MessageContent().apply { uid = carol; message = "Join us" }, object : SocialHive.SendMessageListener {
            override fun onSendMessage(result: ResultAPI) { answers.add(result.isSuccess) }
        })
        assertEquals(true, awaitSocial(answers))
        val names = object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>) { answers.add(profileList.map { it.userName }) }
        }
        // Of the two friends only bob has a game account and only carol was invited, which gives
        // each expected list; ALL_GAME lists both, bob first.
        for ((type, expected) in listOf(SocialHive.FriendType.IN_GAME to listOf("bob"), SocialHive.FriendType.OUT_GAME to listOf("carol"),
                SocialHive.FriendType.INVITED to listOf("carol"), SocialHive.FriendType.ALL_GAME to listOf("bob", "carol"))) {
            SocialHive.getFriends(type, names)
            assertEquals(type.name, expected, awaitSocial(answers))
        }
        SocialHive.getBadgeInfo(object : SocialHive.SocialBadgeListener {
            override fun onSocialBadge(result: ResultAPI, badge: SocialHive.SocialBadge) { answers.add(badge.messageCount) }
        })
        // The badge's message count matches the one message stored for alice.
        assertEquals(1, awaitSocial(answers))
        // The first invitation the server returns is the one just sent to carol.
        SocialHive.getInvitations(null, object : SocialHive.AsyncRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) { answers.add(responseJsonData!!.getJSONArray("data").getJSONObject(0).getString("uid")) }
        })
        assertEquals(carol, awaitSocial(answers))
    }

    @Test
    fun aRefundUserPaysBackOnTheRepaymentScreenBeforeTheLoginEnds() {
        // The store's user pays; no market is connected yet.
        val store = com.gaa.sdk.iap.PurchaseClient.Store
        // The store's user is not signed in yet, will pay, owns nothing, and one product, gem_100,
        // is on sale.
        store.signedIn = false
        store.userPays = true
        store.owned.clear()
        store.products["gem_100"] = com.gaa.sdk.iap.ProductDetail("gem_100", "inapp", "100 gems", "1990000", "USD")
        // The market module is marked uninitialized and no market id is selected, so marketConnect
        // has to find a market itself.
        com.galvivo.iapv4.market.onestore.OneStore.initialized = false
        com.galvivo.iapv4.IapV4Impl.selectedMarketId = 0
        call("initialize")
        // The game's marketConnect fails before the store's user signs in: no market is selected.
        val connected = java.util.concurrent.LinkedBlockingQueue<Any>()
        com.galvivo.IAPV4.marketConnect(object : com.galvivo.IAPV4.IAPV4MarketInfoListener {
            override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<com.galvivo.IAPV4.IAPV4Type>?) { connected.add(result.code) }
        })
        // With the store user signed out, marketConnect fails and leaves no market selected.
        assertEquals(ResultAPI.Code.IAPV4FailMarketConnect, awaitSocial(connected))
        assertEquals(null, com.galvivo.IAPV4.getSelectedMarket())
        store.signedIn = true
        val vid = accountLogin("dave").getJSONObject("currentAccount").getString("vid")
        // After logging out, one refund for gem_100, index R1, 1.99 USD, is waiting on the server
        // under dave's vid.
        call("logout")
        server.refunds[vid] = mutableListOf(JSONObject().put("refund_idx", "R1").put("market_pid", "gem_100").put("title", "100 gems").put("price", 1.99).put("currency", "USD"))

        // Driven by hand rather than through accountLogin, whose awaitAnswer would wait for an
        // answer that only comes after the repayment screen.
        harness.send("login", ",\"loginType\":\"ACCOUNT\"")
        shadowOf(Looper.getMainLooper()).idle()
        val login = Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java, shadowOf(harness.activity).nextStartedActivity).setup().get()
        val page = firstWebView(login.window.decorView)!!
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, harness.sendForm("socialweb/login", "member=dave"))
        // The repayment screen lists the refund with a button to pay it back.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        var screen: android.app.Activity? = null
        var pay: android.widget.Button? = null
        // The repayment screen can be started from the application or from the login screen, so
        // both are checked; the loop runs until an enabled button starting with "100 gems"
        // appears, up to 500 rounds.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (screen == null) (shadowOf(app).nextStartedActivity ?: shadowOf(login).nextStartedActivity)
                ?.let { screen = Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java, it).setup().get() }
            pay = screen?.let { buttons(it).firstOrNull { b -> b.text.startsWith("100 gems") && b.isEnabled } }
            if (pay != null) break
            Thread.sleep(10)
        }
        // The !! fails the test if no pay button appeared within the wait.
        pay!!.performClick()
        // Paid and verified by the server, the game may start.
        val start = { buttons(screen!!).single { it.text == "Start game" } }
        // Start game stays disabled until the repayment is paid and the server has verified it.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (start().isEnabled) break
            Thread.sleep(10)
        }
        // The server's refund record has to be marked repaid before the game starts.
        assertTrue(server.refunds.getValue(vid).single().optBoolean("repaid"))
        start().performClick()
        val answer = awaitAnswer()
        assertEquals(answer.toString(), "ACCOUNT", answer.getString("loginType"))
        // The login finally answers as ACCOUNT with the same vid as before the refund.
        assertEquals(vid, answer.getJSONObject("currentAccount").getString("vid"))
    }

    /**
     * Collects only the Button children of the content view's first child, in order; the list is
     * empty if that child is not a ViewGroup.
     */
    private fun buttons(screen: android.app.Activity) =
        (screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? android.view.ViewGroup)
            ?.let { list -> (0 until list.childCount).mapNotNull { list.getChildAt(it) as? android.widget.Button } }.orEmpty()

    /**
     * Up to 500 rounds: each idles the main looper, then waits up to 10 ms for an item, about 5 s
     * in all; a null return fails the equality check that follows.
     */
    private fun awaitSocial(answers: java.util.concurrent.BlockingQueue<Any>): Any? {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            answers.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS)?.let { return it }
        }
        return null
    }

    @Test
    fun checkMaintenanceGivesTheServersNoticeOnlyWhenThereIsOne() {
        call("initialize")
        val none = call("checkMaintenance", ",\"isShow\":false")
        // With no notice on the server, the answer leaves out authMaintenanceInfo altogether
        // rather than sending an empty one.
        assertEquals(none.toString(), false, none.has("authMaintenanceInfo"))
        server.maintenance.add(JSONObject().put("type", 1).put("title", "Update").put("message", "Down until noon").put("action", 2))
        val notice = call("checkMaintenance", ",\"isShow\":false")
        // Once the server holds a notice, its message comes back unchanged in authMaintenanceInfo.
        assertEquals(notice.toString(), "Down until noon", notice.getJSONObject("authMaintenanceInfo").getString("message"))
    }
}
