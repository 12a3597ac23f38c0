/*
 * Builds and sends the promotion server requests, such as page init, review and more-games clicks,
 * video events, invites, news logs, CPI, navigation, banners, badges and counters, and parses the
 * JSON that comes back. Most calls create a Protocol, add the shared user and game blocks through
 * setBasePostBody, put their own fields in a promotion object, then call request with a callback.
 * cpi, navigation and increaseCount instead set flat top-level params and skip the base body.
 * navigation and bannerList call request() without a callback and cast its return value. The
 * mutable additionalInfo is shared state that goes into every base body and into navigation.
 */
package com.galvivo.promotion

import android.text.TextUtils
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionWebviewType
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Product
import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.promotionv2.Banner
import com.galvivo.protocol.promotionv2.Cpi
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.protocol.promotionv2.MoreGamesClick
import com.galvivo.protocol.promotionv2.NewsLogClickBanner
import com.galvivo.protocol.promotionv2.NewsLogOpenBanner
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.protocol.promotionv2.ReviewClick
import com.galvivo.protocol.promotionv2.UaSenderInfo
import com.galvivo.protocol.promotionv2.UaUser
import com.galvivo.protocol.promotionv2.VideoClose
import com.galvivo.protocol.promotionv2.VideoEnd
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import com.galvivo.protocol.promotionv2.newsv2.Navigation
import com.galvivo.standalone.HiveLifecycle
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless apart from additionalInfo, so any caller can reach these requests through the single
 * object instance.
 */
internal object PromotionNetwork {
    /**
     * Sent as the vid in the base body when the current account has a null or blank vid; see
     * putPromotionBasePostData.
     */
    val notDefinedVidValue = "-703"
    /**
     * Copied into the game block of every base body and into navigation, so a new value applies
     * only to requests built after it is set.
     */
    var additionalInfo: String = ""

    /**
     * The callback receives the server's result code and its pages.
     */
    fun init(contentKey: String?, webViewType: PromotionWebviewType, forced: Boolean, forPreDownload: Boolean = false, argDeeplinkJsonObj: JSONObject? = null, callback: (result: Init, resultCode: Int, webviewInfo:ArrayList<WebViewInfo>) -> Unit) {
        // Each call builds a fresh Protocol, so the requests share no params.
        Protocol<Init>().apply {
            val promotionParam = JSONObject().apply {
                try {
                    put(KEY_content_key, contentKey)
                    put(KEY_pid, 0)
                    put(KEY_type_webview, webViewType.value)
                    // The server gets the text "on" or "off", not a JSON boolean.
                    put(KEY_forced, if (forced) "on" else "off")
                    put(KEY_is_image_download, forPreDownload)
                    put(KEY_deeplink, argDeeplinkJsonObj)
                    put(KEY_dont_show_again_click_pid, PromotionDialog.getDontShowAgainPidListFromType(webViewType.value))
                    put(KEY_pid_open_info, PromotionDialog.pidOpenInfo)
                    // Only BANNER and BANNER_DETAIL add the cross-promotion flag; every other
                    // webview type leaves the key out.
                    when(webViewType){
                        PromotionWebviewType.BANNER,
                        PromotionWebviewType.BANNER_DETAIL -> put(KEY_show_cross_promotion, Configuration.crossPromotionBannerShowing)
                        else -> {}
                    }
                } catch (e: Exception) {
                    // An exception here skips the remaining puts, but the request is still sent
                    // with whatever keys were already added.
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] init Exception: $e")
                }
            }

            // The base body goes in first and the promotion object second, so the placeholder
            // promotion value set by setBasePostBody is followed by the real one.
            setBasePostBody(this)
            setParam(KEY_promotion, promotionParam)
            // The callback gets the raw result plus the result code and the parsed WebViewInfo
            // list from the response, so callers need not unpack the response.
            request { result ->
                callback(result, result.response.resultCode, result.response.webViewInfoList)
            }
        }
    }

    /**
     * The request carries only the base body; the promotion entry stays the placeholder set by
     * setBasePostBody.
     */
    fun review(callback: (result: Review) -> Unit) {
        Protocol<Review>().apply {
            setBasePostBody(this)
            request { result -> callback(result) }
        }
    }

    /**
     * userSelected is sent as the button type, and the same value is passed on to analytics below.
     */
    fun reviewClick(userSelected: String, callback: (result: ReviewClick) -> Unit) {
        Protocol<ReviewClick>().apply {
            val promotionParam = JSONObject().apply {
                try {
                    put(KEY_type_button, userSelected)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] reviewClick Exception: $e")
                }
            }

            setBasePostBody(this)
            setParam(KEY_promotion, promotionParam)
            request { result -> callback(result) }
        }

        // Runs once request has returned and does not read the result handed to the callback, so
        // the analytics event is sent whatever the server replies.
        AnalyticsImpl.sendReviewClick(userSelected)
    }

    fun moreGames(callback: (result: MoreGames) -> Unit) {
        Protocol<MoreGames>().apply {
            setBasePostBody(this)
            request { result -> callback(result) }
        }
    }

    fun moreGamesClick(userSelected: String, callback: (result: MoreGamesClick) -> Unit) {
        Protocol<MoreGamesClick>().apply {
            val promotionParam = JSONObject().apply {
                try {
                    put(KEY_type_button, userSelected)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
                }
            }

            setBasePostBody(this)
            setParam(KEY_promotion, promotionParam)
            request { result -> callback(result) }
        }
    }

    /**
     * Sends only the promotion id in the promotion object.
     */
    fun videoEnd(pid: Int, callback: (result: VideoEnd) -> Unit) {
        Protocol<VideoEnd>().apply {
            val promotionParam = JSONObject().apply {
                try {
                    put(KEY_pid, pid)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
                }
            }

            setBasePostBody(this)
            setParam(KEY_promotion, promotionParam)
            request { result -> callback(result) }
        }
    }

    /**
     * Reports how a video closed: the close type, a message, and the runtime as given by the
     * caller, with no check on any of them.
     */
    fun videoClose(pid: Int, type: String, errorMessage: String, runtime: Int, callback: (result: VideoClose) -> Unit) {
        Protocol<VideoClose>().apply {
            val promotionParam = JSONObject().apply {
                try {
                    put(KEY_pid, pid)
                    put(KEY_type_video_close, type)
                    put(KEY_message, errorMessage)
                    put(KEY_runtime, runtime)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: $e")
                }
            }

            setBasePostBody(this)
            setParam(KEY_promotion, promotionParam)
            request { result -> callback(result) }
        }
    }

    /**
     * The second callback argument is taken from the response's invitation data and can be null,
     * as its type allows.
     */
    fun uaUser(callback: (result: UaUser, additionalData: Promotion.AppInvitationData?) -> Unit) {
        Protocol<UaUser>().apply {
            setBasePostBody(this)
            request { result -> callback(result, result.response.appInvitationData) }
        }
    }

    /**
     * Besides the base body, the app index and the current account's vid are added as top-level
     * params named appindex and receiver_vid.
     */
    fun uaSenderInfo(callback: (result: UaSenderInfo, additionalData: Promotion.AppInvitationSenderInfo?) -> Unit) {
        Protocol<UaSenderInfo>().apply {
            setBasePostBody(this)
            setParam("appindex", Configuration.appindex)
            setParam("receiver_vid", HiveLifecycle.account.vid)
            request { result -> callback(result, result.response.appInvitationSenderInfo) }
        }
    }

    /**
     * Logs that a banner was opened, using the pid, bucket number, group id and adv-group flag of
     * the given WebViewInfo.
     */
    fun newsLogOpenAPI(webviewInfo: WebViewInfo, callback: (result: NewsLogOpenBanner) -> Unit) {
	    Protocol<NewsLogOpenBanner>().apply {
		    val promotionParam = JSONObject().apply {
			    try {
				    put(KEY_pid, webviewInfo.pid)
				    // bannerDetail is null when the page had no banner_detail object, and the
				    // value passed is then null; there is no JSONObject.NULL fallback for this
				    // key.
				    put(KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
				    // A missing group id or adv-group flag is sent as an explicit JSON null, so
				    // these keys are always written.
				    put(KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
				    put(KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
			    } catch (e: Exception) {
				    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogOpenAPI Exception: $e")
			    }
		    }

		    setBasePostBody(this)
		    setParam(KEY_promotion, promotionParam)
		    request { result -> callback(result) }
	    }
    }

    /**
     * Same body as newsLogOpenAPI, sent as the click event for the banner.
     */
    fun newsLogClickAPI(webviewInfo: WebViewInfo, callback: (result: NewsLogClickBanner) -> Unit) {
	    Protocol<NewsLogClickBanner>().apply {
		    val promotionParam = JSONObject().apply {
			    try {
				    put(KEY_pid, webviewInfo.pid)
				    put(KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
				    put(KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
				    put(KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
			    } catch (e: Exception) {
				    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
			    }
		    }

		    setBasePostBody(this)
		    setParam(KEY_promotion, promotionParam)
		    request { result -> callback(result) }
	    }
    }

	/**
	 * Overload for callers that only have a pid: bucket_number is left out, and group_id and
	 * is_adv_group are sent as JSON null.
	 */
	fun newsLogClickAPI(pid: Int, callback: (result: NewsLogClickBanner) -> Unit) {
		Protocol<NewsLogClickBanner>().apply {
			val promotionParam = JSONObject().apply {
				try {
					put(KEY_pid, pid)
					put(KEY_group_id, JSONObject.NULL)
					put(KEY_is_adv_group, JSONObject.NULL)
				} catch (e: Exception) {
					LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: $e")
				}
			}

			setBasePostBody(this)
			setParam(KEY_promotion, promotionParam)
			request { result -> callback(result) }
		}
	}

    /**
     * Not built on the base body: every field is a flat top-level param, and account may be null,
     * which makes the vid, token and uid values null.
     */
    fun cpi(authType: String, account: HiveLifecycle.HiveAccount?, isAgreementDetermineBaseAccount: Boolean, callback: (result: Cpi) -> Unit) {
        Protocol<Cpi>().apply {
            try {
                setParam(KEY_appid, Configuration.appId)
                // The device id is read from a different property depending on authType,
                // "auth.did" when it equals "v1" and "authv4.did" for any other value.
                setParam(KEY_did, if (TextUtils.equals(authType, "v1")) Property.INSTANCE.getValue("auth.did") else Property.INSTANCE.getValue("authv4.did"))
                setParam(KEY_vid_type, authType)
                setParam(KEY_vid, account?.vid)
                setParam(KEY_player_token, account?.accessToken)
                setParam(KEY_uid, account?.uid)
                setParam(KEY_device, Android.getDeviceModel())
                setParam(KEY_os_version, Android.OSVersion)
                setParam(KEY_referrer, AnalyticsReferrerSender.referrer)
                setParam(KEY_game_language, Configuration.gameLanguage)
                setParam(KEY_device_language, Android.getLanguage())
                setParam(KEY_hive_country, Configuration.hiveCountry)
                setParam(KEY_advertising_id, Android.getAdvertisingId())
                // Limit-ad-tracking goes out as 1 or 0, and the agreement base as "account" or
                // "device".
                setParam(KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking()) 1 else 0)
                setParam(KEY_agreement_determine_base, if (isAgreementDetermineBaseAccount) "account" else "device")

                // The deferred link has its own try, so a failure while reading it only loses this
                // param and is logged apart from the others.
                try {
                    // The link is added only when non-empty; an empty or null value leaves the key
                    // out and just logs a warning.
                    if(!TextUtils.isEmpty(PromotionImpl.deferredDeeplinkInfo)) {
                        LoggerImpl.dL("CPI action, defer : ${PromotionImpl.deferredDeeplinkInfo}")
                        LoggerImpl.dR("CPI action, defer")
                        setParam(KEY_deferred_link, PromotionImpl.deferredDeeplinkInfo)
                    }
                    else {
                        LoggerImpl.w("CPI action, defer empty")
                    }
                } catch(e: Exception) {
                    LoggerImpl.w("CPI action, exception: $e")
                }
            } catch (e: Exception) {
                // A failure part way through leaves the params set so far and still goes on to
                // send the request below.
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] cpi Exception: $e")
            }
            request { result -> callback(result) }
        }
    }

    /**
     * Synchronous: request() with no callback returns the result, which is cast to Navigation, so
     * this must not be called where blocking is not allowed.
     */
    fun navigation(): Navigation {
        return Protocol<Navigation>().apply {
            try {
                // All account values come from the single HiveLifecycle.account read here, so they
                // all belong to one account even if it changes during the call.
                HiveLifecycle.account.also { account ->
                    setParam(KEY_appid, Configuration.appId)
                    setParam(KEY_game_language, Configuration.gameLanguage)
                    setParam(KEY_language, Android.getLanguage())
                    setParam(KEY_hive_country, Configuration.hiveCountry)
                    setParam(KEY_device_country, Android.getCountry())
                    setParam(KEY_server_id, Configuration.serverId)
                    setParam(KEY_analytics_id, Configuration.analyticsId)
                    setParam(KEY_sdk_version, Configuration.sdkVersion)
                    // app_version and app_version_display both carry Product.buildVersion, while
                    // the base body uses Android.appVersion for the same keys.
                    setParam(KEY_app_version, Product.buildVersion)
                    setParam(KEY_app_version_display, Product.buildVersion)
                    setParam(KEY_age_gate_u13, Configuration.ageGateU13)
                    // Locale.US keeps the lowercasing the same whatever the device locale is, so
                    // the theme name matches what the server expects.
                    setParam(KEY_hive_theme, Configuration.hiveTheme.value.lowercase(Locale.US))
                    setParam(KEY_timezone, Configuration.timezone)

                    setParam(KEY_did, account.did)
                    setParam(KEY_vid, account.vid)
                    setParam(KEY_vid_type, account.vidType)
                    setParam(KEY_player_token, account.accessToken)
                    setParam(KEY_uid, account.uid)
                    setParam(KEY_additionalinfo, additionalInfo)
                }
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] navigation Exception: $e")
            }
        }.request() as Navigation
    }

    /**
     * Synchronous like navigation; the campaign and banner types go in the promotion object and
     * the return value of request() is cast to BannerList.
     */
    fun bannerList(campaignType: String, bannerType: String): BannerList {
        return Protocol<BannerList>().apply {
            val promotionParam = JSONObject().apply {
                try {
                    put(KEY_type_camp, campaignType)
                    put(KEY_type_banner, bannerType)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] bannerList Exception: $e")
                }
            }

            setBasePostBody(this)
            setParam(KEY_promotion, promotionParam)
        }.request() as BannerList
    }

    /**
     * Same params as bannerList, but asynchronous, and the callback also gets the response's
     * parsed banner list.
     */
    fun banner(typeCamp: String, typeBanner: String, callback: (result: Banner, promotionBannerList: ArrayList<Promotion.PromotionBanner>) -> Unit) {
        Protocol<Banner>().apply {
            val promotionParam = JSONObject().apply {
                try {
                    put(KEY_type_camp, typeCamp)
                    put(KEY_type_banner, typeBanner)
                } catch (e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] banner Exception: $e")
                }
            }

            setBasePostBody(this)
            setParam(KEY_promotion, promotionParam)
            request { result -> callback(result, result.response.bannerList) }
        }
    }

    /**
     * Sends one click_info entry per content recorded in
     * PromotionBadgeManager.timeContentsRequested.
     */
    fun badge(callback: (result: com.galvivo.protocol.promotionv2.Badge) -> Unit) {
        Protocol<com.galvivo.protocol.promotionv2.Badge>().apply {
            val promotionParam: JSONObject = JSONObject().apply {
                val clickInfo = JSONArray()
                try {
                    val tmpContentsRequested = PromotionBadgeManager.timeContentsRequested
                    // With no recorded contents, the loop adds nothing and click_info is sent as
                    // an empty array.
                    for(contentKey in tmpContentsRequested.keys()) {
                        val jsonObject = tmpContentsRequested.optJSONObject(contentKey)
                        if(jsonObject != null) {
                            // For "news" and "notice" entries the map key is sent as
                            // dashboard_nav_id with an empty content_key; for any other type it is
                            // the other way round. For example, key "k1" with type_webview "news"
                            // gives dashboard_nav_id "k1" and content_key "".
                            if(jsonObject.optString("type_webview") == "news" || jsonObject.optString("type_webview") == "notice") {
                                jsonObject.put(KEY_dashboard_nav_id, contentKey)
                                jsonObject.put(KEY_content_key, "")
                            } else {
                                jsonObject.put(KEY_dashboard_nav_id, "")
                                jsonObject.put(KEY_content_key, contentKey)
                            }
                            // optJSONObject returns the stored object, so the two keys added above
                            // also stay on the entries held by PromotionBadgeManager. Values that
                            // are not JSON objects are skipped.
                            clickInfo.put(jsonObject)
                        }
                    }
                    // If an exception happens in the loop, click_info is never put, and the
                    // promotion object goes out without it.
                    put("click_info", clickInfo)
                } catch(e: Exception) {
                    LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] badge Exception: $e")
                }
            }

            setBasePostBody(this)
            this.setParam(KEY_promotion, promotionParam)
            this.request { result -> callback(result) }
        }
    }

    /**
     * Fire-and-forget counter call: the callback is empty, so the caller never learns the result.
     */
    fun increaseCount(supportType: IncreaseCountSupportType) {
        val invoke = Protocol<IncreaseCountProtocol>()
        val account = HiveLifecycle.account

        // Only the V4 interface sends the counter; any other interface type returns here with only
        // a debug log.
        if (Configuration.hiveInterfaceType != HiveInterfaceType.V4) {
            LoggerImpl.d("[PromotionNetwork] increaseCount, request cancelled. (HiveSDK is not v4)")
            return
        }

        try {
            // The enum's value string is sent as api_name.
            invoke.setParam(KEY_api_name, supportType.value)
            invoke.setParam(KEY_appid, Configuration.appId)
            // vid and did are added only when they have content, so a guest with a blank vid or an
            // empty "auth.did" sends neither key.
            if (account.vid.isNullOrBlank().not()) {
                invoke.setParam(KEY_vid, account.vid)
            }
            if (Property.INSTANCE.getValue("auth.did").isNullOrEmpty().not()) {
                invoke.setParam(KEY_did, Property.INSTANCE.getValue("auth.did"))
            }
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] increaseCount Exception: $e")
        }
        invoke.request { }
    }

    /**
     * Fills the receiver with user, game and promotion blocks and returns the receiver itself, so
     * it can be chained on a new JSONObject.
     */
    internal fun JSONObject.putPromotionBasePostData(): JSONObject {
        LoggerImpl.d("[PromotionNetwork] putPromotionBasePostData")

        try {
            val account = HiveLifecycle.account
            // A null or blank vid is replaced by notDefinedVidValue; a vid of "12345" is sent as
            // "12345".
            val vid = if (account.vid.isNullOrBlank()) {
                notDefinedVidValue
            } else {
                account.vid
            }
            val vidType = account.vidType
            val playerToken = account.accessToken
            val did = Property.INSTANCE.getValue("auth.did")
            // The size comes from the most recent activity, and its x and y are written as strings
            // below, so 1080 by 1920 becomes "1080" and "1920".
            val displaySize = Android.getDisplaySize(HiveActivity.recentActivity)
            val user = JSONObject().putCI().apply {
                put(KEY_vid, vid)
                put(KEY_vid_type, vidType)
                put(KEY_player_token, playerToken)
                put(KEY_uid, account.uid)
                put(KEY_world, Configuration.serverId)
                put(KEY_did, did)
                put(KEY_mac, JSONObject.NULL)
                put(KEY_advertising_id, Android.getAdvertisingId())
                put(KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking()) {
                    1
                } else {
                    0
                })
                put(KEY_language, Configuration.gameLanguage)
                put(KEY_country, Android.getCountry())
                put(KEY_width, displaySize.x.toString())
                put(KEY_height, displaySize.y.toString())
                put(KEY_device, Android.getDeviceModel())
                put(KEY_os_version, Android.OSVersion)
            }
            val game = JSONObject().apply {
                put(KEY_appid, Configuration.appId)
                put(KEY_app_version, Android.appVersion)
                put(KEY_app_version_display, Android.appVersion)
                put(KEY_app_versioncode, Android.appVersionCode)
                put(KEY_lib_version, JSONObject.NULL)
                put(KEY_sdk_version, Configuration.sdkVersion)
                put(KEY_additionalinfo, additionalInfo)
            }

            // The user and game blocks are attached only after both are fully built, so an
            // exception while building either one leaves both out.
            put(KEY_user, user)
            put(KEY_game, game)
            // The promotion block is always JSON null here; each request puts its own promotion
            // object later.
            put(KEY_promotion, JSONObject.NULL)
        } catch (e: Exception) {
            // Errors are only logged and the possibly empty receiver is still returned, so callers
            // must cope with missing blocks.
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] putPromotionBasePostData Exception : $e")
        }

        return this
    }

    /**
     * Copies the user and game blocks from a freshly built base body into the protocol and makes
     * sure a promotion key exists.
     */
    private fun setBasePostBody(protocol: Protocol<*>): Protocol<*> {
        LoggerImpl.d("[PromotionNetwork] setBasePostBody")

        val sPostBody = JSONObject().putPromotionBasePostData()
        // optJSONObject yields null when putPromotionBasePostData failed before adding a block, so
        // that block is then set to null.
        protocol.setParam(KEY_user, sPostBody.optJSONObject(KEY_user.value))
        protocol.setParam(KEY_game, sPostBody.optJSONObject(KEY_game.value))
        // The placeholder is written only when the protocol has no promotion value yet, so it
        // never replaces one set earlier.
        if (protocol.isNull(KEY_promotion)) {
            protocol.setParam(KEY_promotion, JSONObject.NULL)
        }

        return protocol
    }

    /**
     * Wraps one webview page from the init response; missing strings become "" and missing ints 0,
     * through the opt readers.
     */
    class WebViewInfo(private val jsonObj: JSONObject) {
        var url: String = ""
        var typeWebView: String = ""
        var contentKey: String = ""
        var style: String = ""
        var pid: Int = 0
        var state: Int = 0
        var badge:Badge? = null
        var appearance:ViewAppearance? = null
        var bannerDetail:BannerDetail? = null
        var webBanner: WebBanner? = null
        /**
         * Holds the raw object so callers can read fields this class does not parse.
         */
        var originJson = jsonObj
        var groupId: String? = null
        var isAdvGroup: Boolean? = null

        init {
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")

            // Each nested wrapper is built only when its key holds a JSON object; otherwise the
            // field stays null.
            var obj: JSONObject? = jsonObj.optJSONObject("badge")
            if(obj != null) {
                badge = Badge(obj)
            }

            obj = jsonObj.optJSONObject("appearance")
            if(obj != null) {
                appearance = ViewAppearance(obj)
            }

            obj = jsonObj.optJSONObject("banner_detail")
            if(obj != null) {
                bannerDetail = BannerDetail(obj)
            }

            obj = jsonObj.optJSONObject("web_banner")
            if(obj != null) {
                webBanner = WebBanner(obj)
            }

            // These two stay nullable, and the news log calls send JSON null for them when they
            // are null.
            groupId = jsonObj.optStringOrNull("group_id")
            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")
        }

        /**
         * Prints the source JSON with an indent of 4, not the parsed field values.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Parses one navigation menu item; missing text becomes "" and missing numbers 0, and icon and
     * contents are built only when present as objects.
     */
    class Menu(private val jsonObject: JSONObject){
        var title: String = ""
        var promotionType: String = ""
        var bannerType: String = ""
        var id: Int = 0
        var order: Int = 0
        var lastBannerUpdated: Int = 0
        var icon: Icon? = null
        var contents: Contents? = null

        init {
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType= jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")

            var obj : JSONObject? = jsonObject.optJSONObject("icon")
            if(obj != null) {
                icon = Icon(obj)
            }

            obj= jsonObject.optJSONObject("contents")
            if (obj != null) {
                contents = Contents(obj)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }

        /**
         * Three icon URLs; each is "" when its key is missing.
         */
        class Icon(private val jsonObject: JSONObject){
            var onLightDark: String = ""
            var offLight: String = ""
            var offDark: String = ""

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        /**
         * Area, link and accept strings of a menu item, each "" when missing.
         */
        class Contents(private val jsonObject: JSONObject){
            var area: String = ""
            var link: String = ""
            var accept: String = ""

            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }
    }


    /**
     * Page badge info read with the throwing getters: fields are read in order, and the first
     * missing one stops the rest. For example, with "startdate" missing, typeBadge is set while
     * startDate and expire stay -1.
     */
    class Badge(private val jsonObj: JSONObject) {
        var typeBadge: String = ""
        var startDate: Int = -1
        var expire: Int = -1

        init {
            try {
                typeBadge = jsonObj.getString("type_badge")
                startDate = jsonObj.getInt("startdate")
                expire = jsonObj.getInt("expire_second")
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] Badge Exception: $e")
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Banner details; rawdata keeps the compact JSON text whether or not the fields below parse.
     */
    class BannerDetail(private val jsonObj: JSONObject) {
        var rawdata: String? = null
        var bucketNumber = 0
        var imageUrl :String? = null
        var interworkUrl: String? = null
        var bannerLink: String? = null
        var typeLink: String? = null

        var eventPeriod:EventPeriod? = null

        /**
         * The text, message and time are read only when visiable is exactly "y"; any other value
         * leaves them null.
         */
        class EventPeriod(jsonObj: JSONObject) {
            var visiable: String = "n"
            var periodText:String? = null
            var message: String? = null
            var time: String? = null

            init {
                try {
                    visiable = jsonObj.optString("visiable","n")
                    if("y" == visiable) {
                        // Passing null as the fallback makes periodText null when "text" is
                        // missing, not "".
                        periodText = jsonObj.optString("text", null)
                        message = jsonObj.optString("message")
                        time = jsonObj.optString("time")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        init {
            rawdata = jsonObj.toString()
            try {
                // bucket_number falls back to 0, but the four string keys below are required: the
                // first one missing throws, and the later fields, including eventPeriod, are left
                // unset.
                bucketNumber = jsonObj.optInt("bucket_number")
                imageUrl = jsonObj.getString("image")
                interworkUrl = jsonObj.getString("interwork_url")
                bannerLink = jsonObj.getString("link")
                typeLink = jsonObj.getString("type_link")
                val eventObj = jsonObj.optJSONObject("event_period")
                if(eventObj != null) {
                    eventPeriod = EventPeriod(eventObj)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Only the integer "use" flag is read; it is 0 when missing.
     */
    class WebBanner(private val jsonObj: JSONObject) {
        var use: Int = 0

        init {
            use = jsonObj.optInt("use")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Webview colors start at fixed defaults, and each optString call falls back to the same
     * default when its key is missing.
     */
    class ViewAppearance(private val jsonObj: JSONObject) {
        var type:String = ""
        var frameColor:String = "#ff9030"
        var navbarColor:String = "#ba9d81"
        var navbarButtonInactiveColor:String = "#f9f9f9"

        init {
            try {
                // "type" is required; if it is missing the exception skips the color reads, and
                // the defaults stay in place.
                type = jsonObj.getString("type")
                frameColor = jsonObj.optString("frame_color","#ff9030")
                navbarColor = jsonObj.optString("navbar_color","#ba9d81")
                navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color","#f9f9f9")
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] ViewAppearance Exception: $e")
            }
        }
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Pairs a pid with the list of image entries from "images"; a missing array gives an empty
     * list.
     */
    class BannerImageInfo(private val jsonObj: JSONObject) {
        var pid:Int = 0
        var imageUrls = arrayListOf<BannerImage>()

        class BannerImage(jsonObject: JSONObject) {
            var bucketNumber = 0
            var url: String? = null

            init {
                try {
                    bucketNumber = jsonObject.optInt("bucket_number")
                    // url is required; when it is missing it stays null, while the bucket number
                    // read just before keeps its value.
                    url = jsonObject.getString("url")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        init {
            try {
                pid = jsonObj.optInt("pid")

                val imgArray = jsonObj.optJSONArray("images")
                if(imgArray != null) {
                    for(i in 0 until imgArray.length()) {
                        // getJSONObject throws on an entry that is not an object, which ends the
                        // loop; images added before it stay in the list.
                        val bannerImageObj = imgArray.getJSONObject(i)
                        imageUrls.add(BannerImage(bannerImageObj))
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Counter types for increaseCount; value is the string sent as api_name.
     */
    enum class IncreaseCountSupportType(val value: String) {
        NEWS("news")
    }
}
