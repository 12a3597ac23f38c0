/*
 * Drives the Promotion module end to end under Robolectric. Each test builds an EngineHarness on
 * the AuthV4 bridge, signs in a guest, and seeds the harness's server with pages, banners, menus,
 * pictures or coupons. It then calls a Promotion entry point and waits on the main looper for the
 * listener's answer. Answers queue in events and awaitEvent takes them in order, so a test must
 * consume them in the order the module sends them. Screens, dialogs and WebViews are reached
 * through shadows and driven by synthetic taps or by handing interwork links to the page's
 * WebViewClient.
 */
package com.galvivo.promotion

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.plugin.EngineHarness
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

/** Promotion's jobs, called by the game after AuthV4 setup and sign-in, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PromotionJobTest {
    /**
     * Built fresh in setUp for each test and closed in tearDown, which restores System.out and
     * clears the server address.
     */
    private lateinit var harness: EngineHarness
    private val server get() = harness.server
    /**
     * Queue of listener answers; awaitEvent removes from its head, so an event left unconsumed is
     * the one the next awaitEvent reads and type-checks.
     */
    private val events = mutableListOf<Pair<ResultAPI, PromotionViewResultType>>()
    private val listener = object : Promotion.PromotionViewListener {
        override fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType) {
            events.add(result to promotionEventType)
        }
    }

    @Before
    fun setUp() {
        harness = EngineHarness("AuthV4")
        harness.freshAuthV4()
        com.galvivo.auth.AuthImpl.isInitialize = false
        PromotionImpl.mPromotionDialog = null
        PromotionImpl.mShowingOfferwall = false
        PromotionImpl.mShowingReview = false
        // Glide starts again on this test's application (and its cache folder).
        com.bumptech.glide.Glide.tearDown()
    }

    @After
    fun tearDown() = harness.close()

    /** Setup and a guest sign-in: the player's id. */
    private fun signIn(): String {
        // setup has to come before signIn; the guest's playerId is read as a long and returned as
        // text so later checks can compare it with invitation data.
        harness.call("setup")
        return harness.call("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId").toString()
    }

    /**
     * One promotion entry as the server lists it; its url always points at the server's own page
     * path for that pid, which is what the tests compare mUrl against.
     */
    private fun page(pid: Int, type: String, key: String = "") = JSONObject().put("pid", pid).put("type_webview", type)
        .put("content_key", key).put("url", "${server.baseUrl}/promotion/page/$pid")

    /**
     * Polls up to 500 times, each time running queued main-looper work, checking, then sleeping 10
     * ms, so it gives up after roughly five seconds; the first non-null result ends the wait.
     */
    private fun <T> await(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out; events: $events")
    }

    /** The listener's next answer, which must be of [type]. */
    private fun awaitEvent(type: PromotionViewResultType): ResultAPI =
        await { events.removeFirstOrNull() }.also { assertEquals(it.toString(), type, it.second) }.first

    /**
     * Depth-first search for every WebView under view; a WebView is returned alone, without
     * looking into its own children.
     */
    private fun webViews(view: View): List<WebView> = (view as? WebView)?.let { listOf(it) }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(group.getChildAt(it)) } } ?: emptyList()

    /** The page sends one of its links, as a tap on it would. */
    private fun follow(webView: WebView, url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    /**
     * A down and an up with the same timestamp at (0,0) make a click; no move events are sent in
     * between.
     */
    private fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view.dispatchTouchEvent(MotionEvent.obtain(time, time, it, 0f, 0f, 0)) }
    }

    /** A plain PNG picture of that size, as a banner's image. */
    private fun picture(width: Int, height: Int) = java.io.ByteArrayOutputStream().also {
        // Encodes a blank RGB image of that size with ImageIO; only the shape matters, e.g. 120x60
        // later gives rows half as high as the list is wide.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * The next started activity may be recorded on the application or on the game's activity,
     * depending on which context started it, so both are checked while waiting.
     */
    private fun nextScreen(): Intent = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(harness.activity).nextStartedActivity }

    @Test
    fun bannersShowOneAfterAnotherAndDontShowAgainHidesOne() {
        signIn()
        // Two banners and one notice; the BANNER flow below is expected to show and log only pids
        // 1 and 2.
        server.promotionPages.addAll(listOf(page(1, "banner"), page(2, "banner"), page(3, "notice")))
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, listener)
        assertTrue(awaitEvent(PromotionViewResultType.OPENED).isSuccess)
        val dialog = PromotionImpl.mPromotionDialog!!
        val first = dialog.currentView!!
        assertEquals("${server.baseUrl}/promotion/page/1", first.mUrl)
        // "Don't show again" on the first banner, then the second: the page closes itself.
        tap(first.findViewById(com.galvivo.promotion.R.id.promotion_view_banner_force_layout))
        // Right after the tap the dialog's current view is already the second banner.
        val second = dialog.currentView!!
        assertEquals("${server.baseUrl}/promotion/page/2", second.mUrl)
        // Handing the close link to the WebViewClient acts as the page asking to close itself.
        follow(second.webView, "interwork://promotion/close")
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
        // The open logs reach the server asynchronously, so the wait holds until exactly two
        // newsLogOpenBanner entries exist, then checks they name pids 1 and 2 in that order.
        assertEquals(listOf(1, 2), await { server.promotionLogs.filter { it.first == "newsLogOpenBanner" }.takeIf { it.size == 2 } }
            .map { it.second.getJSONObject("promotion").getInt("pid") })

        // The next time only the second banner is left.
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, listener)
        awaitEvent(PromotionViewResultType.OPENED)
        // Banner 1 is now skipped because of the tap on its don't-show-again control.
        assertEquals("${server.baseUrl}/promotion/page/2", PromotionImpl.mPromotionDialog!!.currentView!!.mUrl)
    }

    @Test
    fun anImageBannerShowsItsPictureAndItsTapOpensItsLink() {
        signIn()
        // Stored under banner.png so the banner's image address below resolves to this 80x40
        // picture.
        server.promotionPictures["banner.png"] = picture(80, 40)
        val link = "${server.baseUrl}/promotion/page/5"
        server.promotionPages.add(page(5, "banner").put("banner_detail", JSONObject().put("image", "${server.baseUrl}/promotion/picture/banner.png")
            .put("link", "interwork://openurl?url=$link").put("type_link", "webview")))
        // An image banner shows only a picture fetched ahead into Glide's disk cache.
        Promotion.updatePromotionData()
        val cache = java.io.File(RuntimeEnvironment.getApplication().cacheDir, "image_manager_disk_cache")
        // Glide's disk cache writes entries whose file names end in .0; waiting for one shows the
        // picture was fetched before showPromotion runs.
        await { cache.listFiles()?.firstOrNull { it.name.endsWith(".0") } }
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, listener)
        awaitEvent(PromotionViewResultType.OPENED)
        val banner = PromotionImpl.mPromotionDialog!!.currentView!!
        val picture = banner.findViewById<android.widget.ImageView>(com.galvivo.promotion.R.id.promotion_view_custom_imageview)
        // Waits for both the loaded drawable and a visible banner before the tap is sent.
        await { picture.drawable?.takeIf { banner.visibility == View.VISIBLE } }
        // A tap within a second of the last one counts for nothing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        tap(picture)
        // The url parameter of the openurl link becomes the data of the started activity.
        assertEquals(link, nextScreen().dataString)
    }

    @Test
    fun callsTheModuleRefusesEndInTheirOwnErrors() {
        // Before any signIn the module is not initialized, so the call is refused with
        // PromotionNotInitialized and reported as CLOSED.
        Promotion.showPromotion(Promotion.PromotionViewType.BANNER, false, listener)
        assertEquals(ResultAPI.Code.PromotionNotInitialized, awaitEvent(PromotionViewResultType.CLOSED).code)
        signIn()
        var banners: Pair<ResultAPI, Any?>? = null
        // huge is not an accepted banner size, so the listener gets PromotionInvalidParameter and
        // a null list; the assert right after shows this answer arrives synchronously.
        Promotion.getBannerInfoString("event", "huge", object : Promotion.PromotionBannerInfoListener {
            override fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<Promotion.PromotionBanner>?) {
                banners = result to bannerInfoList
            }
        })
        assertEquals(ResultAPI.Code.PromotionInvalidParameter to null, banners!!.first.code to banners!!.second)
        // An unknown contents key likewise ends as CLOSED with PromotionInvalidParameter.
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "nothing", listener)
        assertEquals(ResultAPI.Code.PromotionInvalidParameter, awaitEvent(PromotionViewResultType.CLOSED).code)
    }

    @Test
    fun theNewsBoardListsTheMenusBannersAndOpensOne() {
        signIn()
        // Menu 7 lists event promotions with the great banner type; both banners below carry the
        // same two fields so they fall under it.
        server.newsMenus.add(JSONObject().put("id", 7).put("order", 1).put("title", "Events").put("promotion_type", "event").put("banner_type", "great"))
        server.promotionPictures["wide.png"] = picture(120, 60)
        server.newsBanners.add(JSONObject().put("pid", 11).put("image", "${server.baseUrl}/promotion/picture/wide.png").put("link", "${server.baseUrl}/promotion/page/11")
            .put("type_camp", "event").put("type_banner", "great").put("end_unixtimstamp", 1700000000L))
        // This banner has the fullscreen view type, so opening it uses a different page view than
        // banner 11.
        server.newsBanners.add(JSONObject().put("pid", 12).put("image", "${server.baseUrl}/promotion/picture/wide.png").put("link", "${server.baseUrl}/promotion/page/12").put("view_type", "fullscreen")
            .put("type_camp", "event").put("type_banner", "great"))
        Promotion.showNews("7", null, listener)
        // showNews only records the start of NewsV2Activity; the test builds the activity from
        // that intent so it actually runs.
        val controller = Robolectric.buildActivity(com.galvivo.promotion.ui.news.NewsV2Activity::class.java, nextScreen()).setup()
        val news = controller.get()
        assertTrue(awaitEvent(PromotionViewResultType.OPENED).isSuccess)
        val list = news.findViewById<androidx.recyclerview.widget.RecyclerView>(com.galvivo.promotion.R.id.banner_recyclerView)
        val adapter = await { list.adapter as? com.galvivo.promotion.ui.news.NewsV2BannerRecyclerViewAdapter }
        // bannerLists is keyed by menu id, here 7; its first banner is pid 11 with the end time
        // given above.
        val banner = com.galvivo.promotion.ui.news.NewsV2Activity.bannerLists.getValue(7).bannerList.first()
        // Each banner's row shows its picture, as high as the picture's shape asks.
        val rows = await { (0..1).map { list.findViewHolderForAdapterPosition(it) as? com.galvivo.promotion.ui.news.NewsV2BannerRecyclerViewAdapter.ItemHolder }
            .takeIf { holders -> holders.all { it != null && it.itemImageView.drawable != null && it.layout.layoutParams.height > 0 } } }
        // Both pictures are 120x60, so each row's height is half the list's width.
        rows.forEach { assertEquals(list.width / 2, it!!.layout.layoutParams.height) }
        assertEquals(11 to 1700000000L, banner.pid to banner.endUnixTime)
        // Row 0 opens banner 11 in a NewsV2FrameView, while row 1 opens banner 12 in a
        // NewsV2FullScreenView.
        adapter.itemClickListener!!.onItemClick(list, 0)
        assertEquals("${server.baseUrl}/promotion/page/11", (news.pageView as com.galvivo.promotion.ui.news.NewsV2FrameView).url)
        adapter.itemClickListener!!.onItemClick(list, 1)
        assertEquals("${server.baseUrl}/promotion/page/12", (news.pageView as com.galvivo.promotion.ui.news.NewsV2FullScreenView).url)
        await { server.promotionLogs.firstOrNull { it.first == "newsLogClickBanner" } }
        // Opening the board also logs an increaseCount call whose api_name is news.
        assertEquals("news", server.promotionLogs.first { it.first == "increaseCount" }.second.getString("api_name"))
        news.finish()
        // CLOSED is awaited only after the activity is finished and torn down.
        controller.pause().stop().destroy()
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
        // A menu name with a percent sign opens the board too.
        Promotion.showNews("100%", null, listener)
        assertEquals(com.galvivo.promotion.ui.news.NewsV2Activity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun theNewsBoardsDontShowAgainHoldsForTheDayUnlessForced() {
        signIn()
        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, listener)
        val controller = Robolectric.buildActivity(com.galvivo.promotion.ui.news.NewsV2Activity::class.java, nextScreen()).setup()
        awaitEvent(PromotionViewResultType.OPENED)
        // bottom_layout is the board's don't-show-again control.
        controller.get().findViewById<View>(com.galvivo.promotion.R.id.bottom_layout).performClick()
        controller.pause().stop().destroy()
        awaitEvent(PromotionViewResultType.CLOSED)
        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, false, listener)
        // Unforced, the second call ends at once in a successful CLOSED and starts no activity, as
        // the null check after it confirms.
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(harness.activity).nextStartedActivity)
        // With force set to true the hidden state for the day is ignored and the board opens
        // again.
        Promotion.showPromotion(Promotion.PromotionViewType.NEWS, true, listener)
        assertEquals(com.galvivo.promotion.ui.news.NewsV2Activity::class.java.name, nextScreen().component!!.className)
    }

    @Test
    fun customContentsOpenInTheirOwnWindowOrOnTheGameAndClearTheirBadge() {
        signIn()
        // Three custom pages, each with its own content key; only the custom_view and custom_board
        // ones show up as badges.
        server.promotionPages.addAll(listOf(page(21, "custom_view", "event_a"), page(22, "spot", "spot_a"), page(23, "custom_board", "board_a")))
        val badges = mutableListOf<Promotion.PromotionBadge>()
        // Badge answers are pushed into events as OPENED so the same awaitEvent can wait for them.
        val badgeListener = object : Promotion.PromotionBadgeInfoListener {
            override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) {
                // Each answer replaces the previous badge list rather than adding to it.
                badges.clear()
                badgeInfoList?.let { badges.addAll(it) }
                events.add(result to PromotionViewResultType.OPENED)
            }
        }
        Promotion.getBadgeInfo(badgeListener)
        awaitEvent(PromotionViewResultType.OPENED)
        assertEquals(listOf(Promotion.PromotionBadgeTarget.CUSTOMVIEW to "event_a", Promotion.PromotionBadgeTarget.CUSTOMBOARD to "board_a"),
            badges.map { it.target to it.contentsKey })

        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, "event_a", listener)
        awaitEvent(PromotionViewResultType.OPENED)
        // VIEW contents open in their own Dialog; its full-screen close button ends the flow and
        // dismisses that dialog.
        val window = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        window.findViewById<View>(com.galvivo.promotion.R.id.iv_promotion_view_full_close_button).performClick()
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
        assertTrue(!window.isShowing)
        // A page closes itself with its own close link, in its window or on the game's.
        Promotion.showCustomContents(Promotion.PromotionCustomType.BOARD, "board_a", listener)
        awaitEvent(PromotionViewResultType.OPENED)
        val board = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // The board's window must hold exactly one WebView, and its client reports the close link
        // as handled.
        assertTrue(follow(webViews(board.window!!.decorView).single(), "interwork://promotion/close"))
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
        assertTrue(!board.isShowing)
        Promotion.showCustomContentsOnGameWindow(Promotion.PromotionCustomType.VIEW, "event_a", listener)
        awaitEvent(PromotionViewResultType.OPENED)
        // On the game window the page goes into the activity's own decor view rather than a
        // dialog.
        val onGame = webViews(harness.activity.window.decorView).single()
        follow(onGame, "interwork://promotion/close")
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
        // Closing removes the WebView from the game window and leaves no further event queued.
        assertTrue(webViews(harness.activity.window.decorView).isEmpty() && events.isEmpty())
        // Opened once, their badges are gone.
        Promotion.getBadgeInfo(badgeListener)
        awaitEvent(PromotionViewResultType.OPENED)
        assertTrue(badges.isEmpty())

        Promotion.showCustomContentsOnGameWindow(Promotion.PromotionCustomType.SPOT, "spot_a", listener)
        awaitEvent(PromotionViewResultType.OPENED)
        val gameWindow = harness.activity.window.decorView as ViewGroup
        // The spot's container sits two levels above its WebView; it is kept to check that closing
        // detaches it.
        val spot = webViews(gameWindow).single().parent.parent as View
        tap(gameWindow.findViewById(com.galvivo.promotion.R.id.frame_close_btn))
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
        assertTrue(spot.parent == null)
    }

    @Test
    fun theOfferwallOpensOnItsScreenReportsItsVideoAndGoesBack() {
        signIn()
        server.promotionPages.add(page(31, "offerwall"))
        Promotion.showOfferwall(listener)
        // The offerwall opens on HiveUiActivity, which the test builds from the recorded intent.
        val screen = Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java, nextScreen()).setup().get()
        assertTrue(awaitEvent(PromotionViewResultType.OPENED).isSuccess)
        // Opening the wall switches offerwallState to ENABLED.
        assertEquals(Promotion.OfferwallState.ENABLED, Promotion.offerwallState)
        val wall = PromotionImpl.mPromotionDialog!!.currentView!!
        // The page's post data carries the offerwall type taken from the server entry.
        assertTrue(wall.mPostdata!!.contains("\"type_webview\":\"offerwall\""))
        follow(wall.webView, "interwork://promotion/video_start")
        // The video_start link is reported to the game as START_PLAYBACK.
        awaitEvent(PromotionViewResultType.START_PLAYBACK)
        follow(wall.webView, "interwork://promotion/close")
        // The main looper's clock is moved 200 ms ahead so delayed work from the close can run
        // before GOBACK is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertTrue(awaitEvent(PromotionViewResultType.GOBACK).isSuccess)
        assertTrue(screen.isFinishing)

        // The system closes the offerwall's screen: the game hears CLOSED.
        Promotion.showOfferwall(listener)
        // Here the screen is torn down by its lifecycle without the page's close link, and the
        // game then gets CLOSED instead of GOBACK.
        Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java, nextScreen()).setup().pause().stop().destroy()
        awaitEvent(PromotionViewResultType.OPENED)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        assertTrue(awaitEvent(PromotionViewResultType.CLOSED).isSuccess)
    }

    @Test
    fun reviewsShowTheServersDialogAndLogTheAnswer() {
        signIn()
        Promotion.showReview(listener)
        // showReview starts HiveUiActivity, which hosts the review dialog built from the server's
        // answer.
        Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java, nextScreen()).setup()
        awaitEvent(PromotionViewResultType.OPENED)
        // Later gives CLOSED with the message NEXT and logs reviewClick with type_button next.
        buttons(org.robolectric.shadows.ShadowDialog.getLatestDialog()).first { it.text == "Later" }.performClick()
        assertEquals("NEXT", awaitEvent(PromotionViewResultType.CLOSED).message)
        assertEquals("next", await { server.promotionLogs.firstOrNull { it.first == "reviewClick" } }.second.getJSONObject("promotion").getString("type_button"))

        // The server's own button.
        server.review.put("custom_review", JSONObject().put("custom_button_type", "cafe").put("custom_button_label", "Our cafe").put("custom_button_url", ""))
        Promotion.showReview(listener)
        awaitEvent(PromotionViewResultType.OPENED)
        buttons(org.robolectric.shadows.ShadowDialog.getLatestDialog()).first { it.text == "Our cafe" }.performClick()
        assertEquals("cafe", awaitEvent(PromotionViewResultType.CLOSED).message)

        // The native review on a market without Google's review falls back to the same dialog.
        Promotion.showNativeReview()
        assertEquals(com.galvivo.ui.HiveUiActivity::class.java.name, nextScreen().component!!.className)
    }

    /**
     * Every Button anywhere in the dialog's view tree, found depth-first from its decor view.
     */
    private fun buttons(dialog: android.app.Dialog): List<android.widget.Button> {
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(dialog.window!!.decorView).filterIsInstance<android.widget.Button>()
    }

    @Test
    fun theExitDialogTellsTheGameToExit() {
        signIn()
        Promotion.showExit(listener)
        awaitEvent(PromotionViewResultType.OPENED)
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        // The neutral button is labelled More games, and the positive one is the exit choice.
        assertEquals("More games", dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).text)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Choosing exit reports NEED_TO_EXIT and logs moreGamesClick with type_button exit.
        assertTrue(awaitEvent(PromotionViewResultType.NEED_TO_EXIT).isSuccess)
        assertEquals("exit", await { server.promotionLogs.firstOrNull { it.first == "moreGamesClick" } }.second.getJSONObject("promotion").getString("type_button"))
    }

    @Test
    fun infoCallsAnswerFromTheServer() {
        val vid = signIn()
        // The extra info is sent with later requests, as the check on the promotionv2/init body
        // shows.
        Promotion.setAdditionalInfo("guild=7")
        server.promotionPages.add(page(41, "custom_board", "board"))
        server.newsBanners.add(JSONObject().put("pid", 51).put("image", "${server.baseUrl}/b.png").put("type_camp", "event").put("type_banner", "small"))
        val answers = mutableListOf<Any?>()
        Promotion.getViewInfo(Promotion.PromotionCustomType.BOARD, "board", object : Promotion.PromotionViewInfoListener {
            override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) { answers.add(viewInfo!!.single()) }
        })
        // The board page with key board comes back as a single view info holding its URL and post
        // data.
        val info = await { answers.firstOrNull() } as Promotion.PromotionViewInfo
        assertEquals("${server.baseUrl}/promotion/page/41", info.url)
        assertEquals("board", JSONObject(info.postString).getJSONObject("promotion").getString("content_key"))
        // What the game added goes with each request.
        assertEquals("guild=7", server.calls.last { it.path == "promotionv2/init" }.body.getJSONObject("game").getString("additionalinfo"))

        answers.clear()
        Promotion.getBannerInfoString("event", "small", object : Promotion.PromotionBannerInfoListener {
            override fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<Promotion.PromotionBanner>?) { answers.add(bannerInfoList!!.single()) }
        })
        // Only banner 51 matches the event campaign type and the small banner type.
        assertEquals(51, (await { answers.firstOrNull() } as Promotion.PromotionBanner).pid)

        // Invitations: the player's links and campaigns, and who invited the player.
        server.uaInvites["S1"] = mutableListOf(vid)
        answers.clear()
        Promotion.getAppInvitationData(object : Promotion.AppInvitationDataListener {
            override fun onAppInvitationData(result: ResultAPI, appInvitationData: Promotion.AppInvitationData?) { answers.add(appInvitationData) }
        })
        val data = (await { answers.firstOrNull() } as Promotion.AppInvitationData).toJson()
        // The common invite link is built from the signed-in player's id.
        assertEquals("${server.baseUrl}/invite/$vid", data.getString("inviteCommonLink"))
        assertEquals(5, data.getJSONArray("stageCampaignList").getJSONObject(0).getInt("goalTotal"))
        answers.clear()
        Promotion.getAppInvitationSenderInfo(object : Promotion.AppInvitationSenderInfoListener {
            override fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: Promotion.AppInvitationSenderInfo?) { answers.add(appInvitationSenderInfo) }
        })
        // The sender is found from the uaInvites entry that lists this player under S1.
        assertEquals("S1", (await { answers.firstOrNull() } as Promotion.AppInvitationSenderInfo).senderVid)
    }

    @Test
    fun theShareDialogCopiesTheInvitationLink() {
        signIn()
        val shared = mutableListOf<ResultAPI>()
        Promotion.showUAShare("Play with me", "https://invite.example/abc", object : Promotion.PromotionShareListener {
            override fun onPromotionShare(result: ResultAPI) { shared.add(result) }
        })
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        // The URL-type share button is the one that copies the invitation to the clipboard.
        val copy = all(dialog.window!!.decorView).filterIsInstance<PromotionUAShareButton>().first { it.buttonSNSType == PromotionUAShareDialog.SnsType.URL }
        tap(copy)
        val clipboard = harness.activity.getSystemService(android.content.ClipboardManager::class.java)
        // The clipboard holds the message, a newline, and the link with an st query parameter
        // appended.
        assertEquals("Play with me\nhttps://invite.example/abc?st=14", clipboard.primaryClip!!.getItemAt(0).text)
        dialog.dismiss()
        // The share result is awaited after the dialog is dismissed and must be a success.
        assertTrue(await { shared.firstOrNull() }.isSuccess)
    }

    @Test
    fun engagementLinksWaitForTheGameThenUseTheCoupon() {
        signIn()
        server.coupons.add("C1")
        val engagements = mutableListOf<Triple<ResultAPI, Promotion.EngagementEventState, JSONObject?>>()
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: Promotion.EngagementEventType, engagementEventState: Promotion.EngagementEventState, param: JSONObject?) {
                assertEquals(Promotion.EngagementEventType.COUPON, engagementEventType)
                engagements.add(Triple(result, engagementEventState, param))
            }
        })
        // While not ready, a coupon link is accepted but held, so no engagement event arrives yet.
        Promotion.setEngagementReady(false)
        // processURI returns false for an ordinary web link and true for an interwork coupon link.
        assertTrue(!Promotion.processURI("https://example.com/"))
        assertTrue(Promotion.processURI("interwork://hive/coupon?couponid=C1"))
        assertTrue(engagements.isEmpty())
        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        // Once ready, the held coupon yields two events: START carrying couponid C1, then a
        // successful result.
        await { engagements.takeIf { it.size == 2 } }
        assertEquals(Promotion.EngagementEventState.START to "C1", engagements[0].second to engagements[0].third!!.getString("couponid"))
        assertTrue(engagements[1].first.isSuccess)
        // A coupon is used once.
        Promotion.processURI("interwork://hive/coupon?couponid=C1")
        // Using C1 again adds two more events, and the fourth one overall, at index 3, carries
        // PromotionServerResponseError.
        assertEquals(ResultAPI.Code.PromotionServerResponseError, await { engagements.getOrNull(3) }.first.code)
    }

    @Test
    fun updatingThePromotionDataFollowsTheOfferwall() {
        signIn()
        server.promotionPages.add(page(61, "offerwall"))
        Promotion.updatePromotionData()
        // An update that lists an offerwall page turns offerwallState ENABLED; after the pages are
        // cleared, the next update turns it DISABLED.
        await { Promotion.offerwallState.takeIf { it == Promotion.OfferwallState.ENABLED } }
        server.promotionPages.clear()
        Promotion.updatePromotionData()
        await { Promotion.offerwallState.takeIf { it == Promotion.OfferwallState.DISABLED } }
    }
}
