/*
 * Runs the AuthV4 module end to end under Robolectric: each test sends engine-style calls through
 * an EngineHarness and checks the JSON answers against what the harness's server records about
 * players, owners and members. setUp gives every test a fresh device through freshAuthV4. A later
 * launch is copied by calling memoryReset and lowering isSetup while the saved Property values
 * stay, so the next setup finds the saved session. Screens are handled by openScreen, which idles
 * the main looper and builds the HiveUiActivity the game activity asked for. After that, the tests
 * give URLs to its WebViewClient, press its views, or pick items in its dialogs.
 */
package com.galvivo.authv4

import android.os.Looper
import android.view.MotionEvent
import android.webkit.WebView
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.galvivo.plugin.EngineHarness

@RunWith(RobolectricTestRunner::class)
class AuthV4JobTest {
    /**
     * Rebuilt for every test in setUp and closed in tearDown.
     */
    private lateinit var harness: EngineHarness
    /**
     * Getters, so both always follow the current test's harness.
     */
    private val server get() = harness.server
    private val activity get() = harness.activity

    @Before
    fun setUp() {
        harness = EngineHarness("AuthV4")
        // Each test is a first start on a fresh device: no setup and no saved player.
        harness.freshAuthV4()
    }

    /**
     * Runs after failing tests too, so each harness is closed before the next is built.
     */
    @After
    fun tearDown() = harness.close()

    private fun call(method: String, extra: String = "") = harness.call(method, extra)

    /**
     * Waits for the answer to a request made with send, which does not wait itself.
     */
    private fun awaitAnswer() = harness.awaitAnswer()

    @Test
    fun setupThenGuestSignInGivesTheServersPlayer() {
        val setup = call("setup")
        // errorCode 0 is the success that later tests check through code(...) as "Success".
        assertEquals(setup.toString(), 0, setup.getJSONObject("resultAPI").getInt("errorCode"))

        val signIn = call("signIn", ",\"providerType\":\"GUEST\"")
        assertEquals(signIn.toString(), 0, signIn.getJSONObject("resultAPI").getInt("errorCode"))
        val playerId = signIn.getJSONObject("playerInfo").getLong("playerId")
        // single also checks that the guest sign-in created exactly one player on the server.
        assertEquals(playerId, server.players.values.single().getLong("player_id"))
    }

    @Test
    fun signOutEndsTheSavedSession() {
        call("setup")
        call("signIn", ",\"providerType\":\"GUEST\"")
        val signOut = call("signOut")
        assertEquals(signOut.toString(), 0, signOut.getJSONObject("resultAPI").getInt("errorCode"))
        // After signOut, the saved player info is an empty object with no fields at all.
        assertEquals(0, JSONObject(harness.plain("getPlayerInfo"))
            .getJSONObject("getPlayerInfo").length())
        // With the session gone, an automatic sign-in has nothing to resume.
        val auto = call("signIn", ",\"providerType\":\"AUTO\"")
        // AUTO only resumes a saved session, so with none kept it fails with its own code rather
        // than creating a player.
        assertEquals(auto.toString(), "AuthV4SessionNotExist", auto.getJSONObject("resultAPI").getString("code"))
    }

    @Test
    fun checkMaintenanceGivesTheServersNotices() {
        call("setup")
        val none = call("checkMaintenance", ",\"isShow\":false")
        // With no notices the list is present but empty, unlike the Auth module, which leaves its
        // key out.
        assertEquals(none.toString(), 0, none.getJSONArray("AuthV4MaintenanceInfoList").length())
        server.maintenance.add(JSONObject().put("type", 1).put("title", "Update").put("message", "Down until noon").put("action", 2))
        val answer = call("checkMaintenance", ",\"isShow\":false")
        val notice = answer.getJSONArray("AuthV4MaintenanceInfoList").getJSONObject(0)
        assertEquals(answer.toString(), "Down until noon", notice.getString("message"))
    }

    /**
     * Gives the result code's name, such as "Success", which the tests compare as a string.
     */
    private fun code(answer: JSONObject) = harness.code(answer)

    /**
     * Parses the plain getter's JSON string, keyed by the method name as the tests read it.
     */
    private fun plain(method: String) =
        JSONObject(harness.plain(method))

    @Test
    fun aLaterStartSignsTheSavedPlayerInAgain() {
        call("setup")
        val first = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        // A later start: the process begins again with what the device kept.
        AuthV4Impl.memoryReset()
        AuthV4Impl.isSetup = false
        val setup = call("setup")
        // setup reports that a saved player can be signed in without asking, and the plain getter
        // agrees.
        assertEquals(true, setup.getBoolean("isAutoSignIn"))
        assertEquals(true, plain("isAutoSignIn").getBoolean("isAutoSignIn"))
        val auto = call("signIn", ",\"providerType\":\"AUTO\"")
        assertEquals(auto.toString(), first, auto.getJSONObject("playerInfo").getLong("playerId"))
    }

    @Test
    fun aGameAccountHeldByAnotherPlayerConflictsUntilOneIsChosen() {
        call("setup")
        val signIn = call("signInWithAuthKey", ",\"authKey\":\"game-user-7\"")
        // optLong with -1 makes a missing id fail the check below instead of throwing.
        val owner = signIn.getJSONObject("playerInfo").optLong("playerId", -1)
        assertTrue(signIn.toString(), owner > 0)
        call("signOut")
        val guest = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")

        val connect = call("connectWithAuthKey", ",\"authKey\":\"game-user-7\"")
        // The auth key already belongs to the first player, so connecting it to the guest
        // conflicts and names that owner.
        assertEquals(connect.toString(), "AuthV4ConflictPlayer", code(connect))
        assertEquals(owner, connect.getJSONObject("conflictPlayer").getLong("playerId"))

        // Choosing the guest moves the key's ownership on the server from the first player to the
        // guest.
        val select = call("selectConflict", ",\"selectedPlayerId\":$guest")
        assertEquals(select.toString(), "Success", code(select))
        assertEquals(guest, server.owners["CUSTOM:game-user-7"])

        val disconnect = call("disconnectWithName", ",\"providerName\":\"CUSTOM\"")
        assertEquals(disconnect.toString(), "Success", code(disconnect))
        // Disconnecting by provider name removes the key's owner entry altogether.
        assertEquals(null, server.owners["CUSTOM:game-user-7"])
    }

    @Test
    fun playerDeleteRemovesThePlayerOnTheServerAndTheDevice() {
        call("setup")
        call("signIn", ",\"providerType\":\"GUEST\"")
        val delete = call("playerDelete")
        assertEquals(delete.toString(), "Success", code(delete))
        // Deleting removes the player on the server and clears the device's player info.
        assertEquals(0, server.players.size)
        assertEquals(0, plain("getPlayerInfo").getJSONObject("getPlayerInfo").length())
    }

    @Test
    fun profileTalkTokenAndBlacklistAnswerForTheSignedInPlayer() {
        call("setup")
        val id = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        val profile = call("getProfile", ",\"playerIdList\":[\"$id\"]")
        // The server names each profile "player <id>".
        assertEquals(profile.toString(), "player $id", profile.getJSONArray("profileInfoList").getJSONObject(0).getString("playerName"))
        assertTrue(call("getHiveTalkPlusLoginToken").getString("loginToken").startsWith("talk-"))

        assertEquals("Success", code(call("checkBlacklist", ",\"isShow\":false")))
        server.blacklisted.add(id)
        // Once the server lists the player as blacklisted, the same check fails with the blacklist
        // code.
        assertEquals("AuthV4UserInBlacklist", code(call("checkBlacklist", ",\"isShow\":false")))
    }

    @Test
    fun callsOutOfOrderEndInTheCodesOwnErrors() {
        // Each call is made out of the order the module needs, and each fails with the code for
        // that order.
        assertEquals("AuthV4NotInitialized", code(call("signIn", ",\"providerType\":\"GUEST\"")))
        call("setup")
        assertEquals("AuthV4NeedSignIn", code(call("getHiveTalkPlusLoginToken")))
        call("signIn", ",\"providerType\":\"GUEST\"")
        assertEquals("AuthV4SessionExist", code(call("signIn", ",\"providerType\":\"GUEST\"")))
        // FACEBOOK has no provider in this build.
        assertEquals("CommonLibraryMissing", code(call("getProviderFriendsList", ",\"providerType\":\"FACEBOOK\"")))
        // A provider name the SDK doesn't know is dropped; the game goes on.
        harness.send("signIn", ",\"providerType\":\"NOPE\"")
        // The Helper takes its calls on its own bridge name.
        harness.send("syncAccount", ",\"providerType\":\"NOPE\"", bridge = "AuthV4.Helper")
        shadowOf(Looper.getMainLooper()).idle()
        // Neither unknown provider gets an answer, even after the main looper is idled.
        assertEquals(0, harness.answerCount())
    }

    @Test
    fun theServersAnswersShowThroughThePlainGettersAndResetAgreementForgetsTheTerms() {
        call("setup")
        // The provider is added after the first setup, so a later start with a second setup is
        // needed before it shows.
        server.idps.add("GOOGLE")
        AuthV4Impl.memoryReset()
        AuthV4Impl.isSetup = false
        call("setup")
        val helper = JSONObject(harness.send("getIDPList", bridge = "AuthV4.Helper"))
        // The Helper's answer is read straight from send's return value, and its list has three
        // entries.
        assertEquals(helper.toString(), 3, helper.getJSONArray("idpList").length())
        // The guest sign-in answer carries the age-gate policy (false on the stand-in).
        call("signIn", ",\"providerType\":\"GUEST\"")
        assertEquals(false, plain("getAgeGateU13").getBoolean("ageGateU13"))
        harness.send("getAgeGateU13", bridge = "AuthV4.Helper")
        // The plain getter and the Helper's answer report the same value.
        assertEquals(false, awaitAnswer().getBoolean("ageGateU13"))

        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, "[{\"type\":\"terms\"}]")
        // resetAgreement removes the saved agreement data outright rather than emptying it.
        harness.plain("resetAgreement")
        assertEquals(null, Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA))
    }

    @Test
    fun showSignInOffersTheGamesProvidersAndSignsInWithTheChosenOne() {
        call("setup")
        harness.send("showSignIn")
        openScreen()
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        // The choice dialog lists the providers in this order, so item 0 is GUEST.
        assertEquals(listOf("GUEST", "HIVE"), (0 until choice.listView.count).map { choice.listView.getItemAtPosition(it) })
        shadowOf(choice).clickOnItem(0)
        val signIn = awaitAnswer()
        // Picking GUEST signs in the one player now on the server.
        assertEquals(signIn.toString(), server.players.values.single().getLong("player_id"), signIn.getJSONObject("playerInfo").getLong("playerId"))
    }

    @Test
    fun theHelperSignsInOnlyWhatItCanWithoutThePlayer() {
        call("setup")
        harness.send("signIn", bridge = "AuthV4.Helper")
        // No saved player and no Google account to use: the game has to ask the player.
        assertEquals("AuthV4HelperImplifiedLoginFail", code(awaitAnswer()))

        val id = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        AuthV4Impl.memoryReset()
        AuthV4Impl.isSetup = false
        call("setup")
        harness.send("signIn", bridge = "AuthV4.Helper")
        // After a later start with a saved guest, the Helper resumes that player without asking.
        assertEquals(id, awaitAnswer().getJSONObject("playerInfo").getLong("playerId"))
        // The engine's name for the Helper's own resolveConflict reaches it.
        harness.send("resolveConflict", bridge = "AuthV4.Helper")
        // With no conflict pending, the Helper's resolveConflict fails with the invalid-conflict
        // code.
        assertEquals("AuthV4InvalidConflictInfo", code(awaitAnswer()))
    }

    /** The SDK's screen that the last call asked for, started as the platform would. */
    private fun openScreen() = shadowOf(Looper.getMainLooper()).idle().let {
        // Idling first lets the module start its screen; setup runs it through create, start and
        // resume, and the controller is returned so tests can pause, stop and destroy it.
        Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
    }

    /**
     * Looks the view up by its resource name; the result is null when the screen has no view with
     * that id.
     */
    private fun webView(screen: android.app.Activity, id: String): WebView? =
        screen.findViewById(screen.resources.getIdentifier(id, "id", screen.packageName))

    /**
     * The !! fails the test if the screen has no membership WebView.
     */
    private fun membershipPage() = webView(openScreen().get(), "hive_authv4_webview")!!

    /** The player signs in on the membership page; its last address goes to the page's WebView. */
    private fun signInOnMembershipPage(member: String, page: WebView = membershipPage()) {
        // The page defaults to a newly opened membership screen; tests that have already opened
        // one pass it in.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, harness.sendForm("membership/login", "member=$member"))
    }

    @Test
    fun aMembershipAccountSignsInConnectsAndConflictsWithItsOwner() {
        call("setup")
        harness.send("signIn", ",\"providerType\":\"HIVE\"")
        val page = membershipPage()
        // An intent link on the page opens no component of the app that it names.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page,
            "intent:#Intent;component=${activity.packageName}/${HiveUiActivity::class.java.name};end")
        // Android blocks the intent link: it opens with no component, marked BROWSABLE, so the
        // app's own activity named in it is not started.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(null, opened.component)
        assertTrue(opened.hasCategory(android.content.Intent.CATEGORY_BROWSABLE))
        signInOnMembershipPage("alice", page)
        val member = awaitAnswer().getJSONObject("playerInfo").getLong("playerId")
        // The member's provider key is owned on the server by the player that just signed in.
        assertEquals(member, server.owners["HIVE:${server.members["alice"]}"])
        call("signOut")
        val guest = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")

        harness.send("connect", ",\"providerType\":\"HIVE\"")
        signInOnMembershipPage("bob")
        assertEquals("Success", code(awaitAnswer()))
        // bob's account had no player, so connecting it gives it to the guest.
        assertEquals(guest, server.owners["HIVE:${server.members["bob"]}"])
        assertEquals("Success", code(call("disconnect", ",\"providerType\":\"HIVE\"")))

        // alice's account belongs to her own player; the game keeps the guest and drops her session.
        harness.send("connect", ",\"providerType\":\"HIVE\"")
        signInOnMembershipPage("alice")
        val conflict = awaitAnswer()
        assertEquals(conflict.toString(), "AuthV4ConflictPlayer", code(conflict))
        assertEquals(member, conflict.getJSONObject("conflictPlayer").getLong("playerId"))
        // Resolving the conflict keeps the guest: the membership provider is signed out and
        // alice's account stays with her player.
        assertEquals("Success", code(call("resolveConflict")))
        assertEquals(false, com.galvivo.authv4.provider.AuthV4ProviderHive.isLogIn)
        assertEquals(member, server.owners["HIVE:${server.members["alice"]}"])
    }

    @Test
    fun theProfileAndTermsScreensAnswerAndCanBeShownAgain() {
        call("setup")
        val id = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        harness.send("showProfile", ",\"playerId\":$id")
        val profile = openScreen()
        // The player leaves the profile with back.
        profile.get().onBackPressed()
        // The answer only comes after the screen has been destroyed.
        profile.pause().stop().destroy()
        assertEquals("Success", code(awaitAnswer()))

        harness.send("showTerms")
        val terms = openScreen()
        val page = webView(terms.get(), "content_web_view")!!
        // A page without a title did not load: the screen ends with the error.
        shadowOf(page).webViewClient.onPageFinished(page, "${server.baseUrl}/terms")
        assertEquals("AuthV4WebviewError", code(awaitAnswer()))
        // Once the failed screen is destroyed, showTerms starts a screen again, so the error left
        // nothing open.
        terms.pause().stop().destroy()
        harness.send("showTerms")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity).nextStartedActivity != null)
    }

    @Test
    fun theCustomerCenterPagesOpenAtTheServerAndAnswerWhenThePlayerLeaves() {
        call("setup")
        harness.send("signIn", ",\"providerType\":\"HIVE\"")
        signInOnMembershipPage("carol")
        awaitAnswer()
        // Each method is paired with the page path it has to load; the chatbot page adds
        // additionalInfo as a query.
        for ((method, page) in listOf("showInquiry" to "inquiry", "showChatbotInquiry" to "chatbot?additional_info=level3")) {
            harness.send(method, ",\"additionalInfo\":\"level3\"")
            val screen = openScreen()
            // On these pages the WebView is the content's first child.
            val view = (screen.get().findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0) as WebView
            assertEquals("${server.baseUrl}/customercenter/$page", shadowOf(view).lastLoadedUrl)
            screen.get().onBackPressed()
            screen.pause().stop().destroy()
            assertEquals("Success", code(awaitAnswer()))
        }
        // The player's inquiries: closing asks the page to close, which ends on its closing address.
        harness.send("showMyInquiry")
        val mine = openScreen().get()
        val list = webView(mine, "content_web_view")!!
        assertEquals("${server.baseUrl}/customercenter/myInquiry", shadowOf(list).lastLoadedUrl)
        // The page is marked loaded before close is pressed.
        shadowOf(list).webViewClient.onPageFinished(list, shadowOf(list).lastLoadedUrl)
        mine.findViewById<android.view.View>(mine.resources.getIdentifier("content_title_close", "id", mine.packageName)).performClick()
        // Close alone gives no answer; the page reaching the closing address is what ends the
        // screen with Success.
        shadowOf(list).webViewClient.onPageStarted(list, "${server.baseUrl}/customercenter/close", null)
        assertEquals("Success", code(awaitAnswer()))
    }

    @Test
    fun anAdultConfirmsOnThePageOnceAndIsNotAskedAgain() {
        call("setup")
        val id = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        harness.send("showAdultConfirm")
        val screen = openScreen().get()
        // The check answers that the player still has to confirm: the page opens.
        val deadline = System.currentTimeMillis() + 5000
        // The check runs asynchronously, so the looper is idled until the page's WebView appears,
        // for up to 5 s.
        while (webView(screen, "hive_adult_confirm_webview") == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        val page = webView(screen, "hive_adult_confirm_webview")!!
        // The confirmation is posted with the player's vid and a birth year, and the returned
        // address is given to the page.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, harness.sendForm("adultconfirm/page", "vid=$id&birth_year=1990"))
        assertEquals("Success", code(awaitAnswer()))

        // Confirmed once, the player is not asked again.
        harness.send("showAdultConfirm")
        openScreen()
        // The second request is answered without a page, with the skip message.
        val again = awaitAnswer().getJSONObject("resultAPI")
        assertEquals(again.toString(), "adult confirm skip", again.getString("message"))
    }

    /** The player presses and releases a screen's close button. */
    private fun pressClose(screen: android.app.Activity, id: String) {
        val button = screen.findViewById<android.view.View>(screen.resources.getIdentifier(id, "id", screen.packageName))
        // A down and then an up at (0, 0) make the press; idling lets its posted work run.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { button.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theCloseButtonsOfTheAdultConfirmationAndMembershipPagesAnswerOnce() {
        call("setup")
        call("signIn", ",\"providerType\":\"GUEST\"")
        harness.send("showAdultConfirm")
        val adult = openScreen().get()
        val deadline = System.currentTimeMillis() + 5000
        while (webView(adult, "hive_adult_confirm_webview") == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        pressClose(adult, "hive_adult_confirm_close_btn")
        assertEquals("AuthUserCanceled", code(awaitAnswer()))
        // answerCount is also checked, so the close produces one answer and not one per touch.
        assertEquals(1, harness.answerCount())

        harness.send("connect", ",\"providerType\":\"HIVE\"")
        val membership = openScreen().get()
        pressClose(membership, "hive_authv4_close_button")
        // Closing the membership page cancels the connect with its own code and finishes the
        // screen.
        assertEquals("AuthV4CancelDialog", code(awaitAnswer()))
        assertEquals(1, harness.answerCount())
        assertTrue(membership.isFinishing)
    }

    @Test
    fun theConflictScreenOffersBothPlayersAndKeepsTheChosenOne() {
        call("setup")
        val owner = call("signInWithAuthKey", ",\"authKey\":\"game-user-9\"").getJSONObject("playerInfo").getLong("playerId")
        call("signOut")
        val guest = call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId")
        assertEquals("AuthV4ConflictPlayer", code(call("connectWithAuthKey", ",\"authKey\":\"game-user-9\"")))

        // The conflict screen is given both players as JSON data, the current one first.
        harness.send("showConflictSelection", ",\"currentPlayerData\":{\"player_id\":$guest},\"conflictPlayerData\":{\"player_id\":$owner}")
        openScreen()
        val choice = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("$guest", "$owner"), (0 until choice.listView.count).map { choice.listView.getItemAtPosition(it) })
        shadowOf(choice).clickOnItem(0)
        assertEquals("Success", code(awaitAnswer()))
        // Picking item 0, the guest, moves the key's ownership on the server to the guest.
        assertEquals(guest, server.owners["CUSTOM:game-user-9"])
    }
}
