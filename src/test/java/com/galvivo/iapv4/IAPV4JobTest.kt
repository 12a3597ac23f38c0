/*
 * Runs in-app purchases through the engine bridge on an "IAPV4" harness, after setup and guest
 * sign-in on the AuthV4 bridge. Store behaviour is set through PurchaseClient.Store. signedIn
 * decides whether the ONESTORE market connects, and userPays decides whether a purchase completes
 * or is cancelled. products lists what the store sells, and owned holds bought items until they
 * are finished. Market choice and init flags are static, so setUp resets them for each test. Pages
 * the SDK opens are built as HiveUiActivity screens, their WebView gets synthetic link requests,
 * and then the bridge answer is awaited.
 */
package com.galvivo.iapv4

import android.os.Looper
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseClient
import com.galvivo.plugin.EngineHarness
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** In-app purchases through the engine bridge, on the OneStore market (its SDK is a stand-in) and Google Play (no store here). */
@RunWith(RobolectricTestRunner::class)
class IAPV4JobTest {
    private lateinit var harness: EngineHarness
    private val server get() = harness.server
    /**
     * This refers to one shared store object, not a per-test copy, hence the reset of each of its
     * fields in setUp.
     */
    private val store = PurchaseClient.Store

    @Before
    fun setUp() {
        harness = EngineHarness("IAPV4")
        harness.freshAuthV4()
        // Each test is a new start: no market connected yet.
        IapV4Impl.selectedMarketId = 0
        com.galvivo.iapv4.market.onestore.OneStore.initialized = false
        com.galvivo.iapv4.market.google.PlayStore.initialized = false
        store.signedIn = false
        store.userPays = false
        store.owned.clear()
        store.products.clear()
        // Prices are strings that come back divided by a million: 1990000 is reported as 1.99.
        listOf(ProductDetail("gem_100", "inapp", "100 gems", "1990000", "USD"), ProductDetail("vip_month", "subscription", "VIP", "4990000", "USD"))
            .forEach { store.products[it.productId] = it }
        // The player signs in; the game's server lists OneStore first.
        harness.call("setup", bridge = "AuthV4")
        harness.call("signIn", ",\"providerType\":\"GUEST\"", bridge = "AuthV4")
    }

    @After
    fun tearDown() = harness.close()

    private fun call(method: String, extra: String = "") = harness.call(method, extra)

    private fun code(answer: JSONObject) = harness.code(answer)

    @Test
    fun aSignedInStoreUserBuysVerifiesAndFinishesAProduct() {
        // Buying before any marketConnect fails with IAPV4FailMarketConnect.
        assertEquals("IAPV4FailMarketConnect", code(call("purchase", ",\"marketPid\":\"gem_100\"")))
        store.signedIn = true
        val connect = call("marketConnect")
        assertEquals("Success", code(connect))
        assertEquals("ONESTORE", connect.getJSONArray("iapV4TypeList").getString(0))
        // Here send returns the answer text directly, which is parsed as JSON.
        assertEquals("ONESTORE", JSONObject(harness.send("getSelectedMarket")).getString("iapv4Type"))
        assertTrue(JSONObject(harness.send("getAccountUuid")).getString("accountUuid").isNotEmpty())

        val products = call("getProductInfo")
        val gem = products.getJSONArray("iapV4ProductList").getJSONObject(0)
        assertEquals("gem_100" to 1.99, gem.getString("market_pid") to gem.getDouble("price"))
        assertEquals("vip_month", call("getSubscriptionProductInfo").getJSONArray("iapV4ProductList").getJSONObject(0).getString("market_pid"))

        // The user leaves the payment screen: nothing is bought.
        assertEquals("IAPV4CancelPayment", code(call("purchase", ",\"marketPid\":\"gem_100\",\"iapPayload\":\"p1\"")))
        // gem_500 is not among store.products in this test, so the purchase ends in
        // IAPV4EmptyParamMarketPID.
        assertEquals("IAPV4EmptyParamMarketPID", code(call("purchase", ",\"marketPid\":\"gem_500\"")))
        store.userPays = true
        val bought = call("purchase", ",\"marketPid\":\"gem_100\",\"iapPayload\":\"p2\"")
        assertEquals(bought.toString(), "Success", code(bought))
        // The payload sent with the purchase comes back in the receipt. single() also shows that
        // the cancelled attempt sent nothing to the server for verification.
        assertEquals("p2", bought.getJSONObject("iapV4Receipt").getString("iapPayload"))
        assertEquals("gem_100", server.verifiedPurchases.single().getString("productId"))

        // Owned until finished: restore gives it back; finishing consumes it.
        assertEquals("gem_100", call("restore").getJSONArray("iapv4ReceiptList").getJSONObject(0).getJSONObject("product").getString("market_pid"))
        assertEquals("Success", code(call("transactionFinish", ",\"marketPid\":\"gem_100\"")))
        assertEquals("IAPV4NothingToRestore", code(call("restore")))
        val multi = call("transactionMultiFinish", ",\"marketPidList\":[\"gem_100\"]")
        // Finishing an already consumed product fails per item in resultList, not for the call as
        // a whole.
        assertEquals("IAPV4OneStoreFinishFail", multi.getJSONArray("resultList").getJSONObject(0).getString("code"))
    }

    @Test
    fun aSubscriptionIsBoughtRestoredAndAcknowledged() {
        store.signedIn = true
        store.userPays = true
        call("marketConnect")
        call("getSubscriptionProductInfo")
        val param = JSONObject().put("marketPid", "vip_month").put("iapPayload", "s1").toString()
        // purchaseSubscription takes its arguments as a JSON string in param, so that string is
        // quoted into the outer JSON.
        assertEquals("Success", code(call("purchaseSubscription", ",\"param\":${JSONObject.quote(param)}")))
        assertEquals(1, call("restoreSubscription").getJSONArray("iapv4ReceiptList").length())
        assertEquals("Success", code(call("transactionFinish", ",\"marketPid\":\"vip_month\"")))
        // For a subscription, transactionFinish acknowledges it instead of consuming it, so it
        // stays in owned with isAcknowledged true.
        assertTrue(store.owned.getValue("vip_month").isAcknowledged)
    }

    @Test
    fun callsTheMarketCannotServeEndInTheirOwnErrors() {
        // Not signed in to the store: OneStore does not connect.
        assertEquals("IAPV4FailMarketConnect", code(call("marketConnect")))
        store.signedIn = true
        call("marketConnect")
        // The ONESTORE market answers both balance and charge calls with IAPV4NotSupportedMarket.
        assertEquals("IAPV4NotSupportedMarket", code(call("getBalanceInfo")))
        assertEquals("IAPV4NotSupportedMarket", code(call("showCharge")))
        assertEquals(-2, call("showInAppMessages").getInt("responseCode"))

        // Google Play first: there is no Play Store here, so it reports the market unavailable.
        server.iapMarkets.reverse()
        IapV4Impl.selectedMarketId = 0
        val google = call("marketConnect")
        assertEquals("IAPV4FailMarketConnect", code(google))
        assertEquals("GOOGLE_PLAYSTORE", google.getJSONArray("iapV4TypeList").getString(0))
    }

    @Test
    fun oneStoreDescribesTheProductsItSells() {
        store.signedIn = true
        store.products["gem_500"] = ProductDetail("gem_500", "inapp", "500 gems", "8990000", "USD")
        call("marketConnect")
        // gem_900 is unknown to the store and is left out; the other two keep the requested order.
        val described = call("getMarketProductInfo", ",\"marketPidList\":[\"gem_100\",\"gem_500\",\"gem_900\"]").getJSONArray("iapV4ProductList")
        assertEquals(listOf("gem_100" to 1.99, "gem_500" to 8.99),
            (0 until described.length()).map { described.getJSONObject(it) }.map { it.getString("market_pid") to it.getDouble("price") })
    }

    @Test
    fun aPurchasePromotedInTheStoreIsAnsweredOnce() {
        store.signedIn = true
        call("marketConnect")
        val heard = mutableListOf<com.galvivo.Promotion.EngagementEventType>()
        com.galvivo.Promotion.setEngagementListener(object : com.galvivo.Promotion.EngagementListener {
            override fun onEngagement(result: com.galvivo.ResultAPI, engagementEventType: com.galvivo.Promotion.EngagementEventType,
                    engagementEventState: com.galvivo.Promotion.EngagementEventState, param: JSONObject?) { heard.add(engagementEventType) }
        })
        // Marked ready, so processURI handles the link and tells the listener at once.
        com.galvivo.Promotion.setEngagementReady(true)
        assertTrue(com.galvivo.Promotion.processURI("interwork://iap/iappromote?marketpid=gem_500"))
        assertEquals(com.galvivo.Promotion.EngagementEventType.IAP_PROMOTE, heard.first())
        val promoted = call("checkPromotePurchase")
        assertEquals("Success" to "gem_500", code(promoted) to promoted.getString("marketPid"))
        // A second check finds no promoted product: the promotion is answered only once.
        assertEquals("IAPV4EmptyParamMarketPID", code(call("checkPromotePurchase")))
    }

    @Test
    fun theLebiWalletIsChargedPaysRestoresAndFinishes() {
        // Adds a third market that sells the two gems; choose("lebi") selects it below.
        server.iapMarkets.add(JSONObject().put("market_id", 3).put("market_pid_list", org.json.JSONArray(listOf("gem_100", "gem_500"))))
        store.signedIn = true
        call("marketConnect")
        val chosen = choose("lebi")
        assertEquals("Success" to "HIVE_LEBI", code(chosen) to chosen.getJSONArray("iapV4TypeList").getString(0))
        assertEquals(0, call("getBalanceInfo").getInt("balance"))

        // The charge page: the player charges 500, and the page ends.
        harness.send("showCharge")
        val page = screenPage()
        val account = com.galvivo.standalone.HiveLifecycle.account
        // Posts the charge of 500 for the signed-in account and gets back the URL the page is sent
        // to. Following that URL ends the page.
        val charged = harness.sendForm("iapv4/lebi/charge", "vid=${account.vid}&vid_sessionkey=${account.accessToken}&amount=500")
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request(charged)))
        // The showCharge answer arrives only once the page ends, carrying the new balance.
        assertEquals(500, harness.awaitAnswer().getInt("balance"))

        val products = call("getProductInfo")
        val list = products.getJSONArray("iapV4ProductList")
        val prices = (0 until list.length()).map { list.getJSONObject(it) }.associate { it.getString("market_pid") to it.getDouble("price") }
        // On this market prices are in wallet units: gem_100 costs 100 and gem_500 costs 450. The
        // product answer also carries the balance of 500.
        assertEquals(mapOf("gem_100" to 100.0, "gem_500" to 450.0) to 500, prices to products.getInt("balance"))
        val bought = call("purchase", ",\"marketPid\":\"gem_100\",\"iapPayload\":\"l1\"")
        assertEquals(bought.toString(), "Success", code(bought))
        assertEquals("gem_100", server.verifiedPurchases.single().getString("productId"))
        // 500 − 100 = 400 after buying gem_100.
        assertEquals(400, call("getBalanceInfo").getInt("balance"))
        // 500 gems cost 450: too little is left.
        assertEquals("IAPV4FailPayment", code(call("purchase", ",\"marketPid\":\"gem_500\"")))

        assertEquals("gem_100", call("restore").getJSONArray("iapv4ReceiptList").getJSONObject(0).getJSONObject("product").getString("market_pid"))
        assertEquals("Success", code(call("transactionFinish", ",\"marketPid\":\"gem_100\"")))
        assertEquals("IAPV4NothingToRestore", code(call("restore")))
    }

    /** The page on the screen the SDK just opened. */
    private fun screenPage(): android.webkit.WebView {
        shadowOf(Looper.getMainLooper()).idle()
        val screen = org.robolectric.Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java,
            shadowOf(harness.activity).nextStartedActivity).setup().get()
        return screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
    }

    /** A link the player follows on a page. */
    private fun request(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The market chosen on the market selection page, and the answer. */
    private fun choose(market: String): JSONObject {
        harness.send("showMarketSelection")
        val page = screenPage()
        // The SDK's own page (the server gives none) links each market.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("c2s://marketSelectResult?result=$market"))
        // True means the SDK handled the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, request("c2s://marketSelectResult?result=$market")))
        return harness.awaitAnswer()
    }

    @Test
    fun theMarketSelectionPageConnectsTheChosenMarket() {
        store.signedIn = true
        call("marketConnect")
        // Google Play is chosen; there is no Play Store here, so it does not connect.
        val chosen = choose("google")
        // Choosing google fails to connect, but the type list still names GOOGLE_PLAYSTORE as the
        // selected market.
        assertEquals("IAPV4FailMarketConnect", code(chosen))
        assertEquals("GOOGLE_PLAYSTORE", chosen.getJSONArray("iapV4TypeList").getString(0))
    }
}
