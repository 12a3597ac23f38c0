/*
 * Sends in-app purchase calls to the platform server and hands their results back to the caller.
 * Every call starts with setBasePostBody, which writes the API name, market id, app, device and
 * account fields; the caller's own JSONObject keys are then copied on top as extra fields. market
 * and product take callbacks and deliver them on the main looper, signature delegates its delivery
 * to a handler object, and purchase is a suspend call that returns the response directly. market
 * and product build a CachedSpec from pidType, so IapV4NetworkCache can supply update dates and
 * compare against earlier data. After a purchase call, the revenue analytics step decides whether
 * the request body is queued in IapV4LogSender so it can be sent again.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.iapv4.IapV4Impl.IAPV4Market
import com.galvivo.iapv4.IapV4NetworkCache.CachedSpec
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.iapv4.IapV4
import com.galvivo.protocol.iapv4.Lebi
import com.galvivo.protocol.iapv4.Market
import com.galvivo.protocol.iapv4.Product
import com.galvivo.protocol.iapv4.Purchase
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

internal object IapV4Network {
    /**
     * Each constant's value is the string written into the api field by setBasePostBody, which
     * tells the server which operation to run.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),
        REQUEST_PRODUCT("product"),
        REQUEST_PRE_PURCHASE("pre-purchase"),
        REQUEST_PURCHASE("purchase"),
        REQUEST_POST_PURCHASE("post-purchase"),
        REQUEST_SIGNATURE("signature"),
        REQUEST_BALANCE("balance"),
        REQUEST_RESTORE("restore"),
        REQUEST_FINISH("finish");
    }

    /**
     * Maps the IAP result code to a ResultAPI: -1 gives the network error with code -5 and the
     * transport message, 0 gives success, and any other code gives -8 with the server's message.
     * For example, a result of 1000503 becomes IAPV4ServerResponseError with code -8.
     */
    internal fun IapV4.IapV4Response.toResultAPI() = when(this.iapV4Result){
        -1 -> ResultAPI(
            errorCode = -5,
            errorType = ResultAPI.Code.IAPV4NetworkError,
            debugMessage = this.result.message
        )
        0 -> ResultAPI(
            errorCode = 0,
            errorType = ResultAPI.Code.Success,
            debugMessage = this.iapV4ResultMsg
        )
        else -> ResultAPI(
            errorCode = -8,
            errorType = ResultAPI.Code.IAPV4ServerResponseError,
            debugMessage = this.iapV4ResultMsg
        )
    }

    internal fun market(
        pidType: String,
        callback: (apiResult: ResultAPI, response: Market, marketList: ArrayList<IAPV4Market>?, marketSelectUrl: String?) -> Unit
    ) {
        // The protocol builds its Market response object from this factory, using Market's
        // no-argument constructor.
        val protocol = Protocol<Market> { Market::class.java.getDeclaredConstructor().newInstance() }
        // The callback is posted through this handler, so the caller always receives the market
        // result on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())

        val appCtx = HiveCoreInitializer.initContext

        // A random number from 0 to 99998 that only tags this call's log lines.
        val seq = Random().nextInt(99999)
        // The request is built and sent inside this callback, which runs on the worker thread
        // started by checkGoogleService. The Google flag is therefore known before the body is
        // written.
        checkGoogleService(appCtx){ isGoogleServiceAvailable ->
            LoggerImpl.i("[HiveIAPNetwork] [$seq] internalRequestNetwork")

            val cachedSpec = CachedSpec(
                pidType = pidType,
            )

            // The cached update date for this pidType is sent as cache_date only when the cache
            // has one.
            val updateDate = IapV4NetworkCache.getCachedMarketUpdateDate(cachedSpec)

            protocol.setBasePostBody(REQUEST_NETWORK_API.REQUEST_MARKET)
                .setParam(HiveKeys.KEY_market_pid_type, pidType)
                .setParam(HiveKeys.KEY_google_service_available, isGoogleServiceAvailable)
                .setParam(HiveKeys.KEY_ios_service_available, false)
                .apply {
                    if(updateDate != null) setParam(HiveKeys.KEY_cache_date, updateDate)
                }
                .request { response ->
                    var error: ResultAPI? = null
                    var innerMarketList: ArrayList<IAPV4Market>? = null
                    var innerMarketSelectUrl: String? = null
                    // The response is parsed only when the transport succeeded. Any exception in
                    // this block, such as a malformed market entry, is turned into
                    // IAPV4ResponseError by onFailure.
                    if (response.response.isSuccess) runCatching {
                        // The cache compares this response's market_list with the data stored for
                        // the same pidType and returns the list to use. A null result is reported
                        // as an empty market list.
                        val marketList = IapV4NetworkCache.compareMarketList(cachedSpec, response.response.contentJSONObject.optJSONArray("market_list"))
                        if (marketList != null) {
                            val list = arrayListOf<IAPV4Market>()
                            val count = marketList.length()
                            for(i in 0 until count) {
                                val market = marketList.getJSONObject(i).toString().run(::IAPV4Market)
                                // ONESTORE entries take their license key from the top level of
                                // the response, not from the market entry itself.
                                if(market.iapType == IAPV4.IAPV4Type.ONESTORE) {
                                    market.licenseKey = response.response.contentJSONObject.optString("onestore_license_key")
                                }
                                list.add(market)
                            }
                            innerMarketList = list
                        } else {
                            error = ResultAPI(
                                errorCode = -8,
                                errorType = ResultAPI.Code.IAPV4EmptyMarketList,
                                debugMessage = "market list is empty"
                            )
                        }
                        // The select URL is read even when the list was null, so the callback can
                        // still receive it together with the empty-list error.
                        innerMarketSelectUrl = response.response.contentJSONObject.optString("market_select_url")
                    }.onFailure {
                        val msg = "create ResponseMarket Exception: $it, \noriginal: ${response.response}"
                        LoggerImpl.wL(msg)
                        error = ResultAPI(
                            errorCode = -5,
                            errorType = ResultAPI.Code.IAPV4ResponseError,
                            debugMessage = msg
                        )
                        LoggerImpl.wR("create ResponseMarket Exception: $it")
                    }

                    mainHandler.post {
                        // A parse or empty-list error takes priority over the server result code.
                        // Without one, the response's own code is mapped through toResultAPI.
                        callback.invoke(
                            error ?: response.response.toResultAPI(),
                            response,
                            innerMarketList,
                            innerMarketSelectUrl
                        )
                    }
                }
        }
    }

    internal fun product(
        pidType: String,
        marketProductInfo: JSONObject?,
        callback: (apiResult: ResultAPI, response: Product, productList: ArrayList<IAPV4.IAPV4Product>?) -> Unit
    ) {
        val protocol = Protocol<Product> { Product::class.java.getDeclaredConstructor().newInstance() }
        val mainHandler = Handler(Looper.getMainLooper())
        val seq = Random().nextInt(99999)

        LoggerImpl.d("[HiveIAPNetwork] [$seq] internalRequestNetwork")

        val cachedSpec = CachedSpec(
            pidType = pidType
        )

        // The comparison runs before the update date is read, so the date sent is the one the
        // cache holds after this comparison.
        IapV4NetworkCache.compareMarketProducts(cachedSpec, marketProductInfo)
        val updateDate = IapV4NetworkCache.getCachedProductUpdateDate(cachedSpec)
        protocol.setBasePostBody(REQUEST_NETWORK_API.REQUEST_PRODUCT)
            .setParam(HiveKeys.KEY_market_pid_type, pidType)
            .apply {
                // Product requests use the update_date key, while market requests use cache_date.
                if (updateDate != null) setParam(HiveKeys.KEY_update_date, updateDate)
            }
            .apply {
                // Each top-level key of marketProductInfo becomes its own body field, written
                // after the base fields.
                marketProductInfo?.let {
                    it.keys().forEach { productId ->
                        setParam(productId, it.opt(productId))
                    }
                }
            }
            .request(
                responseHandler = IapV4NetworkProductClosure2(
                    cachedSpec,
                    mainHandler,
                    callback
                )
            )
    }

    internal suspend fun purchase(
        requestCmd: REQUEST_NETWORK_API,
        jsonObj: JSONObject?,
        iapV4Receipt: IAPV4.IAPV4Receipt? = null
    ): Purchase {
        // The Purchase response factory comes from IapV4NetworkPurchaseInlinedInvokeClosure, which
        // is why request() is cast to Purchase.
        val protocol = Protocol(IapV4NetworkPurchaseInlinedInvokeClosure)
        val response = protocol
            .setBasePostBody(requestCmd)
            .apply {
                jsonObj?.let {
                    it.keys().forEach { productId ->
                        setParam(productId, it.opt(productId))
                    }
                }
            }
            .request() as Purchase

        // A revenue event is built only for post-purchase calls that carry a receipt. In every
        // other case analyticsRevenue stays null.
        val analyticsRevenue = iapV4Receipt
            ?.takeIf { requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE }
            ?.let(IapV4Impl::createAnalyticsRevenue)
        // 통계 부분
        if (!sendAnalyticsRevenue(response.response.iapV4Result, analyticsRevenue)) {
            // PrePurchase 이외에서 ReSend가 필요한 경우는 IapV4LogSender에 넣음
            when (requestCmd) {
                // Pre-purchase results that sendAnalyticsRevenue rejects are dropped, not queued
                // for resending.
                REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE -> {
                    // nothing to do
                }

                else -> try {
                    // The exact request URL and body are queued together with any revenue event.
                    // If queueing throws, the error is only logged and the response is still
                    // returned.
                    IapV4LogSender.offer(
                        reqUrl = response.coreRequest.url,
                        reqBody = String(response.coreRequest.body),
                        analyticsRevenue = analyticsRevenue
                    )
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e")
                }
            }
        }

        return response
    }

    /** A call of the Lebi wallet on the platform server, with the common body and the call's own fields. */
    internal fun lebi(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject = JSONObject()): Lebi {
        // This request is sent synchronously, and the caller's fields are added after the base
        // body. With the default empty JSONObject, only the base fields are sent.
        val protocol = Protocol { Lebi() }.setBasePostBody(requestCmd)
        jsonObj.keys().forEach { protocol.setParam(it, jsonObj.opt(it)) }
        return protocol.request()
    }

    fun signature(
        requestCmd: REQUEST_NETWORK_API,
        jsonObj: JSONObject?,
        callback: (signature: String?) -> Unit
    ) {
        // The factory and the response handling both come from separate closure objects, and the
        // handler they receive is bound to the main looper.
        val protocol = Protocol(IapV4NetworkSignatureInlinedInvokeClosure)
        val handler = Handler(Looper.getMainLooper())

        protocol
            .setBasePostBody(requestCmd)
            .apply {
                jsonObj?.let {
                    it.keys().forEach { productId ->
                        setParam(productId, it.opt(productId))
                    }
                }
            }.request(
                responseHandler = IapV4NetworkSignatureClosure2(
                    handler,
                    callback
                )
            )
    }

    /**
     * Returns true when no resend is needed. Result 0 sends the revenue event if one exists, and
     * 1000503 or 1000512 return true without sending anything. For example, result 500 returns
     * false, so purchase() queues every command except pre-purchase.
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: Analytics.AnalyticsRevenue?): Boolean {
        LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")
        return when(iapV4Result) {
            0 -> {
                analyticsRevenue?.let(AnalyticsImpl::sendRevenueEvent)
                true
            }
            1000503,
            1000512 -> true
            else -> false
        }
    }

    internal fun <T : ProtocolRequest> Protocol<T>.setBasePostBody(requestCmd: REQUEST_NETWORK_API): Protocol<T> {
        LoggerImpl.d("[HiveIAPNetwork] basePostBody")

        // The account is read from HiveLifecycle each time, so every call carries the current
        // session keys and ids.
        val id = HiveLifecycle.account.did
        val account = HiveLifecycle.account

        // When selectedMarketId is 0, JSON null is sent as market_id instead of 0. Both appversion
        // and app_version_display carry the same Android.appVersion value, and api_ver is fixed at
        // 2.
        return setParam(HiveKeys.KEY_api, requestCmd.value)
            .setParam(
                HiveKeys.KEY_market_id,
                if (IapV4Impl.selectedMarketId != 0) IapV4Impl.selectedMarketId else JSONObject.NULL
            )
            .setParam(HiveKeys.KEY_appid, Configuration.appId)
            .setParam(HiveKeys.KEY_appversion, Android.appVersion)
            .setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            .setParam(HiveKeys.KEY_did, id)
            .setParam(HiveKeys.KEY_country, Android.getCountry())
            .setParam(HiveKeys.KEY_vid_type, account.vidType)
            // Falls back to the uid when the vid is missing
            .setParam(HiveKeys.KEY_vid, if (account.vid.isNullOrBlank() && !account.uid.isNullOrBlank()) account.uid else account.vid)
            .setParam(HiveKeys.KEY_uid, account.uid)
            .setParam(HiveKeys.KEY_vid_sessionkey, account.accessToken)
            .setParam(HiveKeys.KEY_uid_sessionkey, account.uidSession)
            .setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            .setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            .setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            .setParam(HiveKeys.KEY_api_ver, 2)
    }

    /**
     * Reports false as soon as the com.android.vending package is missing, without querying Play
     * Services. Otherwise it reports Android.isGooglePlayServicesAvailable.
     */
    private fun checkGoogleService(context: Context, callback: (Boolean)->Unit) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")


        // The callback runs on this new thread, not on the main thread, so market() sends its
        // request from here. Only NameNotFoundException is caught, so any other exception ends the
        // thread without calling the callback.
        Thread {
            val packMan = context.packageManager
            try {
                packMan.getPackageInfo("com.android.vending", 0)
            } catch (e: PackageManager.NameNotFoundException) {
                LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                callback(false)
                return@Thread
            }

            val isGoogleServiceAvailable = Android.isGooglePlayServicesAvailable(context)

            LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $isGoogleServiceAvailable")

            callback(isGoogleServiceAvailable)
        }.start()

    }
}
