/*
 * A facade forwards promotion requests to a promotion module that is looked up once from
 * HiveModuleManager. These requests cover notice and news windows, custom contents, offerwall,
 * review and exit windows, badge, banner and view info, app invitation data and sharing, and
 * engagement settings. Each public method logs the call, forwards when the module exists, and
 * otherwise hands the listener a ResultAPI with code -13 and CommonLibraryMissing (with CLOSED or
 * null data), or only logs a warning when there is no listener; it then logs the return. The
 * object also defines the listener interfaces, string-backed enums with a by-value lookup, and
 * data models. AppInvitationData parses its JSON into campaign and stage lists, and its toJson
 * writes them back under camelCase keys.
 */
package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveUserEngagement
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("UNUSED")
object Promotion {
    /**
     * These four keys are reachable only through PromotionBadgeTarget.promotionKey, where each
     * badge target is paired with one of them.
     */
    private const val TIME_REQUESTED_CUSTOMBOARD = "promotion.time_requested_customboard"
    private const val TIME_REQUESTED_CUSTOMVIEW = "promotion.time_requested_customview"
    private const val TIME_REQUESTED_NEWS = "promotion.time_requested_new"
    private const val TIME_REQUESTED_NOTICE = "promotion.time_requested_notice"

    @JvmStatic
    val TAG = Promotion::class.java.simpleName

    /**
     * Resolved once, when the object is first accessed; the as? cast yields null if the lookup
     * returns nothing or a non-HivePromotion, and every method below branches on that null.
     * Because this is a val, a module registered after initialization is never picked up.
     */
    private val hivePromotion = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion

    /**
     * 공지사항
     */
    @JvmStatic
    fun processURI(uri: String): Boolean {
        LoggerImpl.apiCalledLog(TAG, String.format("uri = %s", uri))
        // There is no listener here, so a missing module simply reads as false and is
        // indistinguishable from a URI the module declined.
        val result = hivePromotion?.processUri(uri) ?: false
        LoggerImpl.apiReturnLog(TAG, "return : $result")
        return result
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun showPromotion(
        promotionType: PromotionViewType,
        isForced: Boolean,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // hivePromotion is a private val, so after this check Kotlin smart-casts it to non-null in
        // the branch below.
        if (hivePromotion != null) {
            // The third argument is always null from this entry point, so callers of this facade
            // cannot supply it.
            hivePromotion.showPromotion(promotionType, isForced, null, listener)
        } else {
            // In the fallback the listener runs synchronously on the caller's thread before this
            // method returns, with CLOSED as the event type, so UI code waiting for a close event
            // still proceeds.
            listener.onPromotionView(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), PromotionViewResultType.CLOSED
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun showNews(menu: String, giftPidList: ArrayList<Int>? = null, listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("menu = %s, listener = %s", menu, listener))

        if (hivePromotion != null) {
            hivePromotion.showNews(menu, giftPidList, listener)
        } else {
            listener.onPromotionView(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), PromotionViewResultType.CLOSED
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun showCustomContents(
        promotionCustomType: PromotionCustomType,
        contentsKey: String,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        if (hivePromotion != null) {
            // This call differs from showCustomContentsOnGameWindow only in the boolean argument,
            // true here and false there; everything else, including the fallback, is identical.
            hivePromotion.showCustomContents(promotionCustomType, contentsKey,true ,listener)
        } else {
            listener.onPromotionView(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), PromotionViewResultType.CLOSED
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun showCustomContentsOnGameWindow(
        promotionCustomType: PromotionCustomType,
        contentsKey: String,
        listener: PromotionViewListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        if (hivePromotion != null) {
            // Passes false where showCustomContents passes true; keep the two in step if the
            // forwarding signature changes.
            hivePromotion.showCustomContents(promotionCustomType, contentsKey,false ,listener)
        } else {
            listener.onPromotionView(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), PromotionViewResultType.CLOSED
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Offerwall 현재 동작상태를 받아옵니다.
     * @return enabled(활성화), disabled(비활성화), unknown(오류)
     */
    @JvmStatic
    val offerwallState: OfferwallState
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            // Evaluated on every property read, logging each time; UNKNOWN is returned both when
            // the module reports it and when the module is missing.
            val result = hivePromotion?.getOfferwallState() ?: OfferwallState.UNKNOWN
            // Logs the enum's string value, e.g. "unknown", rather than the constant name.
            LoggerImpl.apiReturnLog(TAG, result.value)

            return result
        }

    /**
     * Offerwall 보여주기
     */
    @JvmStatic
    fun showOfferwall(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            hivePromotion.showOfferwall(listener)
        } else {
            listener.onPromotionView(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing,"HivePromotion"),
                PromotionViewResultType.CLOSED)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 네이티브 리뷰창 보여주기
     */
    @JvmStatic
    fun showNativeReview() {
        // This method has no listener, so a missing module is reported only through the warning
        // log and the caller receives no signal.
        LoggerImpl.apiCalledLog(TAG, "")
        if (hivePromotion != null) {
            hivePromotion.showNativeReview()
        } else {
            LoggerImpl.w("Promotion Library Missing.")
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 리뷰창 보여주기
     */
    @JvmStatic
    fun showReview(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        if (hivePromotion != null) {
            hivePromotion.showReview(listener)
        } else {
            listener.onPromotionView(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion"),
                PromotionViewResultType.CLOSED
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }
    
    /**
     * 종료창 보여주기
     */
    @JvmStatic
    fun showExit(listener: PromotionViewListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            hivePromotion.showExit(listener)
        } else {
            listener.onPromotionView(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), PromotionViewResultType.CLOSED
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun getViewInfo(
        promotionCustomType: PromotionCustomType,
        content_key: String,
        listener: PromotionViewInfoListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        if (hivePromotion != null) {
            hivePromotion.getViewInfo(promotionCustomType, content_key, listener)
        } else {
            // The fallback passes null instead of an empty list, so listeners must null-check
            // viewInfo whenever result signals failure.
            listener.onReceiveInfo(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), null
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun getBadgeInfo(listener: PromotionBadgeInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            // In the fallback, badge listeners likewise get null rather than an empty list.
            hivePromotion.getBadgeInfo(listener)
        } else {
            listener.onReceiveInfo(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), null
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun getBannerInfo(
            campaignType: PromotionCampaignType,
            bannerType: PromotionBannerType,
            listener: PromotionBannerInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            // The fallback delivers a null banner list together with the -13 result.
            hivePromotion.getBannerInfo(campaignType, bannerType, listener)
        } else {
            listener.onReceiveInfo(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), null
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * String variant of getBannerInfo: campaignType and bannerType are forwarded unchanged,
     * without being matched against PromotionCampaignType or PromotionBannerType here, so any
     * validation happens in the module.
     */
    @JvmStatic
    fun getBannerInfoString(
        campaignType: String,
        bannerType: String,
        listener: PromotionBannerInfoListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            hivePromotion.getBannerInfoString(campaignType, bannerType, listener)
        } else {
            listener.onReceiveInfo(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), null
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱초대
     */
    @JvmStatic
    fun getAppInvitationData(listener: AppInvitationDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            // Without the module, the invitation listener gets null data alongside the -13 result.
            hivePromotion.getAppInvitationData(listener)
        } else {
            listener.onAppInvitationData(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), null
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱초대
     */
    @JvmStatic
    fun getAppInvitationSenderInfo(listener: AppInvitationSenderInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            hivePromotion.getAppInvitationSenderInfo(listener)
        } else {
            listener.onAppInvitationSenderInfo(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                ), null
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 앱초대
     */
    @JvmStatic
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            // The third argument is fixed to true, so callers of this facade cannot choose the
            // other value.
            hivePromotion.showUAShare(inviteMessage, inviteLink, true, listener)
        } else {
            // PromotionShareListener takes only a result, so the fallback needs no data argument.
            listener.onPromotionShare(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HivePromotion"
                )
            )
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 공지사항
     */
    @JvmStatic
    fun setAdditionalInfo(additionalInfo: String) {
        // String.format("") logs an empty argument string, so additionalInfo never appears in the
        // call log.
        LoggerImpl.apiCalledLog(TAG, String.format(""))
        if (hivePromotion != null) {
            // No listener; a missing module only produces a warning.
            hivePromotion.setAdditionalInfo(additionalInfo)
        } else {
            LoggerImpl.w("Promotion Library Missing.")
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 프로모션 EngagementReady 설정
     */
    @JvmStatic
    fun setEngagementReady(bReady: Boolean) : ResultAPI {
        LoggerImpl.apiCalledLog(TAG, String.format("bReady = %s", bReady))

        // Returns the module's own ResultAPI when present; otherwise a new -13
        // CommonLibraryMissing result is built on each call, so callers should check the result
        // rather than compare instances.
        val result = hivePromotion?.setEngagementReady(bReady)
            ?: ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HivePromotion")
        LoggerImpl.apiReturnLog(TAG, "result : $result")

        return result
    }

    /**
     * When the module is missing, the listener is not stored anywhere, so no onEngagement callback
     * will ever arrive for it; only the call is logged here.
     */
    @JvmStatic
    fun setEngagementListener(listener: EngagementListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        if (hivePromotion != null) {
            hivePromotion.setEngagementListener(listener)
        } else {
            LoggerImpl.w("Promotion Library Missing.")
        }
    }

    /**
     * 최신 공지 업데이트를 확인합니다.
     */
    @JvmStatic
    fun updatePromotionData() {
        LoggerImpl.apiCalledLog(TAG, "")
        if (hivePromotion != null) {
            // Without the module, only a warning is logged and no data is refreshed.
            hivePromotion.updatePromotionData()
        } else {
            LoggerImpl.w("Promotion Library Missing.")
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Extends HiveUserEngagement.UserEngagementListener so that the same object can be handed to
     * the module's engagement code, and adds a typed callback carrying event type, state and
     * optional JSON parameters.
     */
    interface EngagementListener : HiveUserEngagement.UserEngagementListener {
        fun onEngagement(
            result: ResultAPI,
            engagementEventType: EngagementEventType,
            engagementEventState: EngagementEventState,
            param: JSONObject?
        )
    }

    /**
     * Receives view info from getViewInfo; viewInfo is null on the missing-module path.
     */
    interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
    }

    /**
     * Receives view data as a raw JSONObject, which may be null.
     */
    interface PromotionViewInfoWithJSONListener {
        fun onReceiveInfo(result: ResultAPI, viewData: JSONObject?)
    }

    /**
     * Shared by the show methods; the same listener may be called more than once per window with
     * different PromotionViewResultType values, such as OPENED and later CLOSED.
     */
    interface PromotionViewListener {
        fun onPromotionView(
            result: ResultAPI,
            promotionEventType: PromotionViewResultType
        )
    }

    /**
     * Receives the badge list from getBadgeInfo, which is null when the module is missing.
     */
    interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }

    /**
     * Used by both getBannerInfo and getBannerInfoString.
     */
    interface PromotionBannerInfoListener {
        fun onReceiveInfo(
            result: ResultAPI,
            bannerInfoList: ArrayList<PromotionBanner>?
        )
    }

    /**
     * appInvitationData is null when the module is missing.
     */
    interface AppInvitationDataListener {
        fun onAppInvitationData(result: ResultAPI, appInvitationData: AppInvitationData?)
    }

    /**
     * appInvitationSenderInfo is null when the module is missing.
     */
    interface AppInvitationSenderInfoListener {
        fun onAppInvitationSenderInfo(
            result: ResultAPI,
            appInvitationSenderInfo: AppInvitationSenderInfo?
        )
    }

    /**
     * Carries only a result; a share has no data payload.
     */
    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }

    /**
     * Each constant carries a lowercase wire string. get is an operator, so
     * PromotionViewType["news"] returns NEWS.
     */
    enum class PromotionViewType constructor(val value: String) {
        BANNERLEGACY("bannerlegacy"),
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice");

        companion object {

            /**
             * A linear, case-sensitive scan over values(): PromotionViewType["news"] gives NEWS,
             * but ["NEWS"] or an unknown string gives null, so callers must handle null.
             */
            operator fun get(value: String): PromotionViewType? {
                for (type in PromotionViewType.values()) {
                    if (value == type.value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * Same lookup pattern as PromotionViewType; note that NEWS, NOTICE and BANNER share strings
     * with that enum but are distinct constants.
     */
    enum class PromotionWebviewType constructor(val value: String) {
        ALL("all"),
        NEWS("news"),
        NOTICE("notice"),
        BANNER("banner"),
        SPOT("spot"),
        CUSTOM_BOARD("custom_board"),
        CUSTOM_VIEW("custom_view"),
        OFFERWALL("offerwall"),
        UA("ua"),
        DIRECT("direct"),
        COMPANION("companion"),
        BANNER_DETAIL("banner_detail");

        companion object {

            /**
             * Exact-match scan; for example, "custom_board" maps to CUSTOM_BOARD and "customboard"
             * maps to null.
             */
            operator fun get(value: String): PromotionWebviewType? {
                for (type in PromotionWebviewType.values()) {
                    if (value == type.value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * Lookup type for the custom contents and view info calls; get returns null for strings
     * outside the four values.
     */
    enum class PromotionCustomType constructor(val value: String) {
        VIEW("view"),
        BOARD("board"),
        SPOT("spot"),
        DIRECT("direct");

        companion object {

            operator fun get(value: String): PromotionCustomType? {
                for (type in PromotionCustomType.values()) {
                    if (value == type.value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * Unlike the other enums, these constants have no string value and no lookup, so they are
     * compared by identity; the fallbacks above always report CLOSED.
     */
    enum class PromotionViewResultType {
        OPENED,               // 공지사항창이 열려진 후 호출됨.
        CLOSED,               // 공지사항창이 닫혀진 후 호출됨.
        START_PLAYBACK,       // 공지사항창에서 동영상 플레이 시작
        FINISH_PLAYBACK,      // 공지사항창에서 동영상 플레이 종료
        NEED_TO_EXIT,  // ExitWindow를 화면에 출력해야 함.
        GOBACK                // 공지사항창 back 버튼 클릭.
    }

    /**
     * The string values can be used as campaignType in getBannerInfoString, which forwards strings
     * without checking them.
     */
    enum class PromotionCampaignType(val value: String) {
        EVENT("event"),
        NOTICE("notice"),
        ALL("all"),
        CROSS("cross");

        companion object {

            /**
             * Case-sensitive exact match; for example, "cross" gives CROSS and "Cross" gives null.
             */
            operator fun get(value: String): PromotionCampaignType? {
                for (type in PromotionCampaignType.values()) {
                    if (value == type.value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * Banner layout type, with the same nullable lookup by value.
     */
    enum class PromotionBannerType(val value: String) {
        GREAT("great"),
        SMALL("small"),
        ROLLING("rolling");

        companion object {

            operator fun get(value: String): PromotionBannerType? {
                for (type in PromotionBannerType.values()) {
                    if (value == type.value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    /**
     * Holds a URL and its POST body string; both are mutable.
     */
    class PromotionViewInfo constructor(
        var url: String,
        var postString: String
    ) : DataModel()

    /**
     * Associates a badge target with a contents key and a free-form badge type string.
     */
    class PromotionBadge constructor(
        var target: PromotionBadgeTarget,
        var contentsKey: String,
        var badgeType: String
    ) :
        DataModel()

    /**
     * All fields are mutable and start at "" or 0; the no-arg constructor leaves them that way,
     * and the JSON constructor overwrites each one from the banner object.
     */
    class PromotionBanner : DataModel {
        var imageUrl: String = ""
        var linkUrl: String = ""
        var displayStartDate: String = ""
        var displayEndDate: String = ""
        var typeLink: String = ""
        var typeBanner: String = ""
        var typeCampaign: String = ""
        var interworkData: String = ""
        var pid = 0
        var utcStartDate: Long = 0
        var utcEndDate: Long = 0
        var originBannerJsonObj: JSONObject? = null

        constructor() : super() {}

        /**
         * Lenient parsing: every opt* call falls back to "" or 0 when the key is missing or of the
         * wrong type, so this constructor never throws on incomplete input.
         */
        constructor(bannerJsonObj: JSONObject) : super() {
            pid = bannerJsonObj.optInt("pid", 0)
            imageUrl = bannerJsonObj.optString("image")
            linkUrl = bannerJsonObj.optString("link")
            displayStartDate = bannerJsonObj.optString("start_date")
            displayEndDate = bannerJsonObj.optString("end_date")
            // If the start timestamp key is absent or 0, the alternate key spelling is tried; for
            // example, {"start_unixtimstamp": 1700} gives 0 on the first read, then 1700. A
            // genuine 0 under the first key also triggers the fallback.
            utcStartDate = bannerJsonObj.optLong("start_unixtimestamp")
            if(utcStartDate == 0L) {
                utcStartDate = bannerJsonObj.optLong("start_unixtimstamp")
            }
            // The same two-key fallback is used for the end timestamp.
            utcEndDate = bannerJsonObj.optLong("end_unixtimestamp")
            if(utcEndDate == 0L) {
                utcEndDate = bannerJsonObj.optLong("end_unixtimstamp")
            }
            typeLink = bannerJsonObj.optString("type_link")
            typeBanner = bannerJsonObj.optString("type_banner")
            typeCampaign = bannerJsonObj.optString("type_camp")
            interworkData= bannerJsonObj.optString("interwork_data")
            // The original object itself is kept, so fields not mapped above remain readable by
            // callers, and later edits to that object are visible here.
            originBannerJsonObj = bannerJsonObj
        }
    }

    /**
     * The -1 default is always overwritten by both constructors; the single-argument form leaves
     * senderVid empty.
     */
    class AppInvitationSenderInfo {
        var resultStatus: Int = -1
        var senderVid: String = ""

        constructor(resultStatus: Int) {
            this.resultStatus = resultStatus
            this.senderVid = ""
        }

        constructor(resultStatus: Int, senderVid: String) {
            this.resultStatus = resultStatus
            this.senderVid = senderVid
        }

        /**
         * Any JSONException from put is printed and swallowed, so callers always receive an
         * object, though possibly with fewer keys.
         */
        fun toJson(): JSONObject {
            val appInvSenderInfoJson = JSONObject()
            try {
                appInvSenderInfoJson.put("resultStatus", resultStatus)
                appInvSenderInfoJson.put("senderVid", senderVid)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return appInvSenderInfoJson
        }

        /**
         * Used for logging; the output has the form "AppInvitationSenderInfo {json}" followed by a
         * newline.
         */
        override fun toString(): String {
            val buffer = StringBuffer().apply {
                append("AppInvitationSenderInfo ").append(toJson().toString()).append("\n")
            }
            return buffer.toString()
        }
    }

    /**
     * Invitation links, message, QR code bytes, and per-action and staged campaign lists, built
     * either field by field or from the module's JSON string.
     */
    class AppInvitationData {
        var qrcode: ByteArray?
        var inviteCommonLink: String
        var inviteHivemsgLink: String
        var inviteFacebookLink: String
        var inviteMessage: String
        var eachCampaignList: ArrayList<AppInvitationCampaign>
        var stageCampaignList: ArrayList<AppInvitationCampaignStage>

        /**
         * The primary constructor takes qrcode as non-null, although the field itself is declared
         * nullable.
         */
        constructor(
            inviteCommonlink: String,
            inviteHivemsgLink: String,
            inviteFacebookLink: String,
            inviteMessage: String,
            qrcode: ByteArray,
            eachCampaignList: ArrayList<AppInvitationCampaign>,
            stageCampaignList: ArrayList<AppInvitationCampaignStage>
        ) {

            this.qrcode = qrcode
            this.inviteCommonLink = inviteCommonlink
            this.inviteHivemsgLink = inviteHivemsgLink
            this.inviteFacebookLink = inviteFacebookLink
            this.inviteMessage = inviteMessage
            this.eachCampaignList = eachCampaignList
            this.stageCampaignList = stageCampaignList
        }

        /**
         * Strict parsing: this throws on a blank string, malformed JSON, a missing invite_link or
         * campaigns object, a missing each or stage array, and any array element that is not an
         * object. It is internal, so only code in this module can build from a string.
         */
        @Throws(Exception::class)
        internal constructor(jsonUaDataInfo: String) {
            if (jsonUaDataInfo.isBlank())
                throw JSONException("jsonCampaignInfo is null")

            val uaDataInfoJson = JSONObject(jsonUaDataInfo)
            val innviteLinkJson = uaDataInfoJson.optJSONObject("invite_link")
                ?: throw JSONException("Invalid invite_link")

            this.inviteMessage = uaDataInfoJson.optString("invite_message")

            // with(StringUtil) brings the hex extension into scope; a missing qrcode key reaches
            // it as the empty string that optString returns.
            this.qrcode = with(StringUtil) { innviteLinkJson.optString("qrcode").toHexByteArray() }
            this.inviteCommonLink = innviteLinkJson.optString("common")
            this.inviteHivemsgLink = innviteLinkJson.optString("hivemsg")
            this.inviteFacebookLink = innviteLinkJson.optString("facebook")

            val campaignJson = uaDataInfoJson.optJSONObject("campaigns") ?: throw JSONException("Invalid campaigns")
            // The each array is parsed before the stage array, so an error in stage discards an
            // already-parsed each list.
            this.eachCampaignList = createCampaignList(campaignJson.optJSONArray("each"))
            this.stageCampaignList = createCampaignStageList(campaignJson.optJSONArray("stage"))

        }

        @Throws(Exception::class)
        internal fun createCampaignList(eachArray: JSONArray?): ArrayList<AppInvitationCampaign> {
            val eachCampaignList = ArrayList<AppInvitationCampaign>()

            if (eachArray  == null)
                throw JSONException("Invalid campaign list")

            // Each element is converted back to a string and re-parsed by the
            // AppInvitationCampaign string constructor. getJSONObject throws if an element is not
            // an object, which aborts the whole AppInvitationData construction.
            for (i in 0 until eachArray.length()) {
                eachCampaignList.add(
                    AppInvitationCampaign(
                        eachArray.getJSONObject(
                            i
                        ).toString()
                    )
                )
            }

            return eachCampaignList

        }

        @Throws(Exception::class)
        internal fun createCampaignStageList(stageArray: JSONArray?): ArrayList<AppInvitationCampaignStage> {
            val stageCampaignList = ArrayList<AppInvitationCampaignStage>()

            if (stageArray  == null)
                throw JSONException("Invalid campaign stage list")

            for (i in 0 until stageArray.length()) {
                stageCampaignList.add(
                    AppInvitationCampaignStage(
                        stageArray.getJSONObject(
                            i
                        ).toString()
                    )
                )
            }

            return stageCampaignList
        }

        /**
         * The output uses camelCase keys (inviteMessage, eachCampaignList, and so on) rather than
         * the snake_case input keys, so its result cannot be fed back to the string constructor.
         */
        fun toJson(): JSONObject {
            val appInvDataInfoJson = JSONObject()
            try {
                appInvDataInfoJson.put("inviteMessage", inviteMessage)
                appInvDataInfoJson.put("inviteCommonLink", inviteCommonLink)
                appInvDataInfoJson.put("inviteHivemsgLink", inviteHivemsgLink)
                appInvDataInfoJson.put("inviteFacebookLink", inviteFacebookLink)
                // qrcode is written as a hex string; when it is null, org.json's put with a null
                // value removes the key, so the output has no qrcode entry at all.
                appInvDataInfoJson.put("qrcode", qrcode?.let { with(StringUtil) { it.toHexString() } })

                val eachArray = JSONArray()
                // The size check only skips the loop; an empty list still yields an empty array,
                // so eachCampaignList is always present in the output.
                if (eachCampaignList.size > 0) {
                    for (campaign in eachCampaignList) {
                        eachArray.put(campaign.toJson())
                    }
                }
                appInvDataInfoJson.put("eachCampaignList", eachArray)

                val stageArray = JSONArray()
                if (stageCampaignList.size > 0) {
                    for (stage in stageCampaignList) {
                        stageArray.put(stage.toJson())
                    }
                }
                // As with eachCampaignList, stageCampaignList is always written, even when empty.
                appInvDataInfoJson.put("stageCampaignList", stageArray)
            } catch (e: JSONException) {
                // Both catch blocks print and continue, so a failure partway through returns the
                // keys that were already added.
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return appInvDataInfoJson
        }

        /**
         * The form "AppInvitationData {json}" plus a newline, built by toJson on each call.
         */
        override fun toString(): String {
            val buffer = StringBuffer().apply {
                append("AppInvitationData ").append(toJson().toString()).append("\n")
            }
            return buffer.toString()
        }
    }

    /**
     * Declared open so that AppInvitationCampaignStage can reuse the parsing and toJson. Both
     * constructors are internal, so these objects are only built inside this module.
     */
    open class AppInvitationCampaign {
        var title: String

        var description: String

        var imageUrl: String
        var order: Int
        var item: JSONObject?
        var count: Int
        var limit: Int
        var campaignId: String

        internal constructor(
            title: String,
            description: String,
            imageUrl: String,
            order: Int,
            item: JSONObject,
            count: Int,
            limit: Int,
            campaignId: String
        ) {

            this.title = title
            this.description = description
            this.imageUrl = imageUrl
            this.order = order
            this.item = item
            this.count = count
            this.limit = limit
            this.campaignId = campaignId
        }


        /**
         * Lenient apart from blank input: a missing string field becomes "", a missing number
         * becomes 0, and a missing item becomes null, even though the field constructor requires a
         * non-null item.
         */
        @Throws(JSONException::class)
        internal constructor(jsonCampaignInfo: String) {
            if (jsonCampaignInfo.isBlank())
                throw JSONException("jsonCampaignInfo is blank")
            val jsonObj = JSONObject(jsonCampaignInfo)
            this.title = jsonObj.optString("title")
            this.description = jsonObj.optString("description")
            // The input key is "img" but toJson writes "imageUrl", as with campaign_id versus
            // campaignId.
            this.imageUrl = jsonObj.optString("img")
            this.order = jsonObj.optInt("order")
            this.item = jsonObj.optJSONObject("item")
            this.count = jsonObj.optInt("count")
            this.limit = jsonObj.optInt("limit")
            this.campaignId = jsonObj.optString("campaign_id")
        }

        open fun toJson(): JSONObject {
            val appInvCampaignInfoJson = JSONObject()
            try {
                appInvCampaignInfoJson.put("title", title)
                appInvCampaignInfoJson.put("description", description)
                appInvCampaignInfoJson.put("imageUrl", imageUrl)
                appInvCampaignInfoJson.put("order", order)
                // A null item is passed to put, which removes the key rather than storing a JSON
                // null.
                appInvCampaignInfoJson.put("item", item)
                appInvCampaignInfoJson.put("count", count)
                appInvCampaignInfoJson.put("limit", limit)
                appInvCampaignInfoJson.put("campaignId", campaignId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return appInvCampaignInfoJson
        }

        override fun toString(): String {
            val buffer = StringBuffer().apply {
                append("Campaign ").append(toJson().toString()).append("\n")
            }
            return buffer.toString()
        }
    }

    /**
     * Adds a goal count and total to a campaign; the string form of the input is parsed once by
     * the parent constructor and again here.
     */
    class AppInvitationCampaignStage : AppInvitationCampaign {
        var goalCount: Int

        var goalTotal: Int

        constructor(
            title: String,
            description: String,
            imageUrl: String,
            order: Int,
            item: JSONObject,
            count: Int,
            limit: Int,
            campaignId: String,
            goalCount: Int,
            goalTotal: Int
        ) : super(title, description, imageUrl, order, item, count, limit, campaignId) {
            this.goalCount = goalCount
            this.goalTotal = goalTotal
        }

        @Throws(JSONException::class)
        internal constructor(jsonCampaignInfo: String) : super(jsonCampaignInfo) {
            val appInvCampaignInfoObj = JSONObject(jsonCampaignInfo)
            // Unlike the lenient parent, getJSONObject and getInt throw when goal, count or total
            // is missing or not numeric, so one bad stage entry fails the whole AppInvitationData
            // parse.
            val goalJson = appInvCampaignInfoObj.getJSONObject("goal")
            this.goalCount = goalJson.getInt("count")
            this.goalTotal = goalJson.getInt("total")
        }

        /**
         * Extends the parent's JSON output with goalCount and goalTotal, so it contains every
         * campaign key plus these two.
         */
        override fun toJson(): JSONObject {
            val appInvCampaignStageInfoJson = super.toJson()
            try {
                appInvCampaignStageInfoJson.put("goalCount", goalCount)
                appInvCampaignStageInfoJson.put("goalTotal", goalTotal)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return appInvCampaignStageInfoJson
        }
    }

    /**
     * Pairs each badge target's wire string with one of the private keys declared at the top of
     * the object; there is no by-value lookup here.
     */
    enum class PromotionBadgeTarget(val value: String, val promotionKey: String) {
        NEWS("news", TIME_REQUESTED_NEWS),
        NOTICE("notice", TIME_REQUESTED_NOTICE),
        CUSTOMVIEW("customview", TIME_REQUESTED_CUSTOMVIEW),
        CUSTOMBOARD("customboard", TIME_REQUESTED_CUSTOMBOARD)
    }

    /**
     * value is what the offerwallState getter writes to the return log.
     */
    enum class OfferwallState(val value: String) {
        ENABLED("enabled"),
        DISABLED("disabled"),
        UNKNOWN("unknown")
    }

    /**
     * Wire strings for engagement events delivered through EngagementListener.onEngagement; there
     * is no by-value lookup, so mapping incoming strings is left to other code.
     */
    enum class EngagementEventType(val value: String) {
        EVENT_TYPE("engagement"),
        PROMOTION_VIEW("engagement_promotion_view"),
        OFFERWALL_VIEW("engagement_offerwall_view"),
        USERACQUISTION("engagement_useracquistion"),
        COUPON("engagement_coupon"),
        AUTH_LOGIN_VIEW("engagement_login"),
        SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
        SOCIAL_MYINQUIRY_VIEW("engagement_social_myinquiry"),
        SOCIAL_PROFILE_VIEW("engagement_social_profile"),
        EVENT("engagement_event"),
        IAP_UPDATED("engagement_iapupdated"),
        IAP_PURCHASE("engagement_iappurchase"),
        IAP_PROMOTE("engagement_iappromote"),
        COMPANION("engagement_companion"),
        COMMUNITY_VIEW("engagement_community_view"),
        APPUPDATE_DOWNLOADED("engagement_appupdate_downloaded")
    }

    /**
     * Each event's state is reported with one of these four strings; they are passed alongside the
     * event type in onEngagement.
     */
    enum class EngagementEventState(val value: String) {
        BEGIN("engagement_begin"),
        FINISH("engagement_finish"),
        START("engagement_start"),
        END("engagement_end")
    }
}
