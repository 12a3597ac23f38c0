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
        assertEquals("IAPV4FailMarketConnect", code(call("purchase", ",\"marketPid\":\"gem_100\"")))
        store.signedIn = true
        val connect = call("marketConnect")
        assertEquals("Success", code(connect))
        assertEquals("ONESTORE", connect.getJSONArray("iapV4TypeList").getString(0))
        assertEquals("ONESTORE", JSONObject(harness.send("getSelectedMarket")).getString("iapv4Type"))
        assertTrue(JSONObject(harness.send("getAccountUuid")).getString("accountUuid").isNotEmpty())

        val products = call("getProductInfo")
        val gem = products.getJSONArray("iapV4ProductList").getJSONObject(0)
        assertEquals("gem_100" to 1.99, gem.getString("market_pid") to gem.getDouble("price"))
        assertEquals("vip_month", call("getSubscriptionProductInfo").getJSONArray("iapV4ProductList").getJSONObject(0).getString("market_pid"))

        // The user leaves the payment screen: nothing is bought.
        assertEquals("IAPV4CancelPayment", code(call("purchase", ",\"marketPid\":\"gem_100\",\"iapPayload\":\"p1\"")))
        assertEquals("IAPV4EmptyParamMarketPID", code(call("purchase", ",\"marketPid\":\"gem_500\"")))
        store.userPays = true
        val bought = call("purchase", ",\"marketPid\":\"gem_100\",\"iapPayload\":\"p2\"")
        assertEquals(bought.toString(), "Success", code(bought))
        assertEquals("p2", bought.getJSONObject("iapV4Receipt").getString("iapPayload"))
        assertEquals("gem_100", server.verifiedPurchases.single().getString("productId"))

        // Owned until finished: restore gives it back; finishing consumes it.
        assertEquals("gem_100", call("restore").getJSONArray("iapv4ReceiptList").getJSONObject(0).getJSONObject("product").getString("market_pid"))
        assertEquals("Success", code(call("transactionFinish", ",\"marketPid\":\"gem_100\"")))
        assertEquals("IAPV4NothingToRestore", code(call("restore")))
        val multi = call("transactionMultiFinish", ",\"marketPidList\":[\"gem_100\"]")
        assertEquals("IAPV4OneStoreFinishFail", multi.getJSONArray("resultList").getJSONObject(0).getString("code"))
    }

    @Test
    fun aSubscriptionIsBoughtRestoredAndAcknowledged() {
        store.signedIn = true
        store.userPays = true
        call("marketConnect")
        call("getSubscriptionProductInfo")
        val param = JSONObject().put("marketPid", "vip_month").put("iapPayload", "s1").toString()
        assertEquals("Success", code(call("purchaseSubscription", ",\"param\":${JSONObject.quote(param)}")))
        assertEquals(1, call("restoreSubscription").getJSONArray("iapv4ReceiptList").length())
        assertEquals("Success", code(call("transactionFinish", ",\"marketPid\":\"vip_month\"")))
        assertTrue(store.owned.getValue("vip_month").isAcknowledged)
    }

    @Test
    fun callsTheMarketCannotServeEndInTheirOwnErrors() {
        // Not signed in to the store: OneStore does not connect.
        assertEquals("IAPV4FailMarketConnect", code(call("marketConnect")))
        store.signedIn = true
        call("marketConnect")
        assertEquals("IAPV4NotSupportedMarket", code(call("getBalanceInfo")))
        assertEquals("IAPV4NotSupportedMarket", code(call("showCharge")))
        assertEquals("IAPV4NotSupportedMarket", code(call("checkPromotePurchase")))
        assertEquals("IAPV4NotSupportedMarket", code(call("getMarketProductInfo", ",\"marketPidList\":[\"gem_100\"]")))
        assertEquals(-2, call("showInAppMessages").getInt("responseCode"))

        // Google Play first: there is no Play Store here, so it reports the market unavailable.
        server.iapMarkets.reverse()
        IapV4Impl.selectedMarketId = 0
        val google = call("marketConnect")
        assertEquals("IAPV4FailMarketConnect", code(google))
        assertEquals("GOOGLE_PLAYSTORE", google.getJSONArray("iapV4TypeList").getString(0))
    }

    @Test
    fun theMarketSelectionPageConnectsTheChosenMarket() {
        store.signedIn = true
        call("marketConnect")
        harness.send("showMarketSelection")
        shadowOf(Looper.getMainLooper()).idle()
        val screen = org.robolectric.Robolectric.buildActivity(com.galvivo.ui.HiveUiActivity::class.java,
            shadowOf(harness.activity).nextStartedActivity).setup().get()
        val page = screen.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        // The SDK's own page (the server gives none) links each market.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("c2s://marketSelectResult?result=google"))
        val choice = object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("c2s://marketSelectResult?result=google")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, choice))
        // Google Play is chosen; there is no Play Store here, so it does not connect.
        val chosen = harness.awaitAnswer()
        assertEquals("IAPV4FailMarketConnect", code(chosen))
        assertEquals("GOOGLE_PLAYSTORE", chosen.getJSONArray("iapV4TypeList").getString(0))
    }
}
