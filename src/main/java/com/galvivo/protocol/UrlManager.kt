/*
 * Gives every platform server URL as a string built fresh on each read. Each nested object stands
 * for one server path group. Its getters pass "group/name" to url(), which joins it to serverUrl.
 * A serverUrl set by the host wins; otherwise the value comes from hive_config's properties, which
 * are read once. Only the config is cached, so setting serverUrl changes every URL from the next
 * read on. Fcm.apiKey alone comes straight from the config instead of the server address.
 */
package com.galvivo.protocol

import com.galvivo.core.HiveCoreInitializer
import com.galvivo.ui.Resource
import org.json.JSONObject

/**
 * Every URL of the platform server, built from one base URL: hive_config's serverUrl, or the one
 * the host sets. A URL is serverUrl + "/" + the group + "/" + the name.
 */
object UrlManager {
    /** hive_config's properties, read once. */
    private val settings: JSONObject by lazy {
        // A read failure, a missing resource (null stream) or a file without a properties object
        // all give an empty JSONObject. lazy keeps that result for the rest of the process, so a
        // later access does not read the file again.
        runCatching {
            Resource.openRawResource(HiveCoreInitializer.initContext, "hive_config")
                ?.let { Resource.readXmlToJSON(it) }?.optJSONObject("properties")
        }.getOrNull() ?: JSONObject()
    }

    /**
     * JvmStatic gives Java callers static getServerUrl and setServerUrl. Setting null falls back
     * to hive_config's value, and with neither, optString yields an empty string.
     */
    @JvmStatic
    var serverUrl: String? = null
        get() = field ?: settings.optString("serverUrl")

    /**
     * Only the trailing slashes of the base are cut, so base "X/" with "authv4/signIn" gives
     * "X/authv4/signIn"; a path's own trailing slash stays. With no base at all the result is
     * "/authv4/signIn".
     */
    private fun url(path: String): String = "${serverUrl.orEmpty().trimEnd('/')}/$path"

    /**
     * The requests in the activeuser package each read one of these in toCoreRequest. Agreement
     * uses agreement, Download uses download, GetWhiteListDomainByActiveUser uses
     * getWhiteListDomainByActiveUser, Referrer uses referrer, SessionLog uses sessionLog and
     * UpdateDid uses updateDid.
     */
    object ActiveUser {
        val getAgreement: String
            get() = url("activeuser/getAgreement")
        val getConfig: String
            get() = url("activeuser/getConfig")
        val getDid: String
            get() = url("activeuser/getDid")
        val getNotice: String
            get() = url("activeuser/getNotice")
        val agreement: String
            get() = url("activeuser/agreement")
        val download: String
            get() = url("activeuser/download")
        val getWhiteListDomainByActiveUser: String
            get() = url("activeuser/getWhiteListDomainByActiveUser")
        val referrer: String
            get() = url("activeuser/referrer")
        val sessionLog: String
            get() = url("activeuser/sessionLog")
        val updateDid: String
            get() = url("activeuser/updateDid")
    }

    /**
     * Every group here except Fcm puts its name in lowercase as the first path segment, as
     * adultconfirm/adultCheck shows.
     */
    object AdultConfirm {
        val adultCheck: String
            get() = url("adultconfirm/adultCheck")
    }

    object Analytics {
        val sendLog: String
            get() = url("analytics/sendLog")
    }

    object AuthCP {
        val authIdp: String
            get() = url("authcp/authIdp")
    }

    object AuthV4 {
        val authIdpToken: String
            get() = url("authv4/authIdpToken")
        val blacklist: String
            get() = url("authv4/blacklist")
        val connect: String
            get() = url("authv4/connect")
        val customAuthConnect: String
            get() = url("authv4/customAuthConnect")
        val customAuthSignInIdp: String
            get() = url("authv4/customAuthSignInIdp")
        val deviceAdd: String
            get() = url("authv4/deviceAdd")
        val deviceDelete: String
            get() = url("authv4/deviceDelete")
        val deviceDeleteUser: String
            get() = url("authv4/deviceDeleteUser")
        val deviceGet: String
            get() = url("authv4/deviceGet")
        val deviceGetSeq: String
            get() = url("authv4/deviceGetSeq")
        val deviceModify: String
            get() = url("authv4/deviceModify")
        val deviceModifyUser: String
            get() = url("authv4/deviceModifyUser")
        val deviceSetUser: String
            get() = url("authv4/deviceSetUser")
        val disconnect: String
            get() = url("authv4/disconnect")
        val getIdpUid: String
            get() = url("authv4/getIdpUid")
        val getPolicy: String
            get() = url("authv4/getPolicy")
        val getToken: String
            get() = url("authv4/getToken")
        /**
         * LoginCenter has a getUid too; each resolves under its own group, authv4/getUid versus
         * logincenter/getUid.
         */
        val getUid: String
            get() = url("authv4/getUid")
        val idp: String
            get() = url("authv4/idp")
        val isGamerId: String
            get() = url("authv4/isGamerId")
        val playerDelete: String
            get() = url("authv4/playerDelete")
        val selectIdp: String
            get() = url("authv4/selectIdp")
        val signIn: String
            get() = url("authv4/signIn")
        val signInIdp: String
            get() = url("authv4/signInIdp")
        val signInPlayer: String
            get() = url("authv4/signInPlayer")
        val smsSend: String
            get() = url("authv4/smsSend")
        val smsVerify: String
            get() = url("authv4/smsVerify")
        val talkPlusGetToken: String
            get() = url("authv4/talkPlusGetToken")
    }

    object Chatbot {
        val chat: String
            get() = url("chatbot/chat")
    }

    object CustomerCenter {
        val inquiry: String
            get() = url("customercenter/inquiry")
        val myInquiry: String
            get() = url("customercenter/myInquiry")
        val chatbot: String
            get() = url("customercenter/chatbot")
    }

    /**
     * The only group not joined to serverUrl. apiKey is read from the config on each access and is
     * empty when the property is missing or the config could not be read; setting serverUrl leaves
     * it unchanged.
     */
    object Fcm {
        /** Firebase's web API key for the push sender, from hive_config (fcmApiKey). */
        val apiKey: String
            get() = settings.optString("fcmApiKey")
    }

    object IapV4 {
        val market: String
            get() = url("iapv4/market")
        val product: String
            get() = url("iapv4/product")
        val purchase: String
            get() = url("iapv4/purchase")
        val signature: String
            get() = url("iapv4/signature")
        /** The Lebi wallet's calls, and the page where the player charges it. */
        val lebi: String
            get() = url("iapv4/lebi")
        /**
         * Two segments follow the group here, "iapv4/lebi/charge", which sits under lebi's own
         * path.
         */
        val lebiCharge: String
            get() = url("iapv4/lebi/charge")
    }

    /**
     * A separate group, iapv4verify, not a sub-path of iapv4.
     */
    object IapV4Verify {
        val verifyRepayment: String
            get() = url("iapv4verify/verifyRepayment")
        val refundInfo: String
            get() = url("iapv4verify/refundInfo")
    }

    object LoginCenter {
        val getUid: String
            get() = url("logincenter/getUid")
        val getVid: String
            get() = url("logincenter/getVid")
        val guestLogin: String
            get() = url("logincenter/guestLogin")
        val login: String
            get() = url("logincenter/login")
        val logout: String
            get() = url("logincenter/logout")
        val preLogin: String
            get() = url("logincenter/preLogin")
        val signOut: String
            get() = url("logincenter/signOut")
        val update: String
            get() = url("logincenter/update")
    }

    /**
     * selfDeactivate keeps its .do ending, so its URL ends in self_deactivate.do, unlike the other
     * names here.
     */
    object Membership {
        val getSession: String
            get() = url("membership/getSession")
        /** The membership sign-in page; it ends on hive://membership?uid=...&session=... */
        val login: String
            get() = url("membership/login")
        /** The page where players deactivate their own account. */
        val selfDeactivate: String
            get() = url("membership/self_deactivate.do")
    }

    object Mercury {
        val badge: String
            get() = url("mercury/badge")
        val checkUid: String
            get() = url("mercury/checkUid")
        val init: String
            get() = url("mercury/init")
        /**
         * PromotionV2 also has moreGames and badge; each resolves under its own group,
         * mercury/moreGames versus promotionv2/moreGames.
         */
        val moreGames: String
            get() = url("mercury/moreGames")
    }

    object ProfileApi {
        val getPlayer: String
            get() = url("profileapi/getPlayer")
        val upload: String
            get() = url("profileapi/upload")
        val uploadFile: String
            get() = url("profileapi/uploadFile")
        /** A player's profile page. */
        val profile: String
            get() = url("profileapi/profile")
    }

    /**
     * Separate from Promotion further down: these resolve under promotionv2, while
     * Promotion.increaseCount resolves under promotion.
     */
    object PromotionV2 {
        val bannerList: String
            get() = url("promotionv2/bannerList")
        val badge: String
            get() = url("promotionv2/badge")
        val banner: String
            get() = url("promotionv2/banner")
        val cpi: String
            get() = url("promotionv2/cpi")
        val init: String
            get() = url("promotionv2/init")
        val moreGames: String
            get() = url("promotionv2/moreGames")
        val moreGamesClick: String
            get() = url("promotionv2/moreGamesClick")
        val newsLogClickBanner: String
            get() = url("promotionv2/newsLogClickBanner")
        val newsLogOpenBanner: String
            get() = url("promotionv2/newsLogOpenBanner")
        val review: String
            get() = url("promotionv2/review")
        val reviewClick: String
            get() = url("promotionv2/reviewClick")
        val uaSenderInfo: String
            get() = url("promotionv2/uaSenderInfo")
        val uaUser: String
            get() = url("promotionv2/uaUser")
        val navigation: String
            get() = url("promotionv2/navigation")
        val videoClose: String
            get() = url("promotionv2/videoClose")
        val videoEnd: String
            get() = url("promotionv2/videoEnd")
    }

    object Provision {
        val addDownload: String
            get() = url("provision/addDownload")
        val addSetInfo: String
            get() = url("provision/addSetInfo")
        val agreementDetermineBasePlayer: String
            get() = url("provision/agreementDetermineBasePlayer")
        val getAgreement: String
            get() = url("provision/getAgreement")
        val noticePopupSettleBill: String
            get() = url("provision/noticePopupSettleBill")
        val verifyRemoteLogging: String
            get() = url("provision/verifyRemoteLogging")
        val getBlockedCountry: String
            get() = url("provision/getBlockedCountry")
        val getMaintenance: String
            get() = url("provision/getMaintenance")
        val integration: String
            get() = url("provision/integration")
        val metadataInitInteraction: String
            get() = url("provision/metadataInitInteraction")
    }

    object Push {
        val agreeV1Get: String
            get() = url("push/agreeV1Get")
        val agreeV1Set: String
            get() = url("push/agreeV1Set")
        val confirm: String
            get() = url("push/confirm")
        val sender: String
            get() = url("push/sender")
        val tokenReg: String
            get() = url("push/tokenReg")
        val tokenUnreg: String
            get() = url("push/tokenUnreg")
    }

    object SocialApi {
        val deviceRegistered: String
            get() = url("socialapi/deviceRegistered")
        val socialConnect: String
            get() = url("socialapi/socialConnect")
        /**
         * The name is empty, so the URL is the group root with its trailing slash: base "X" gives
         * "X/socialapi/".
         */
        val undefinedRequest: String
            get() = url("socialapi/")
        val userMe: String
            get() = url("socialapi/userMe")
        val userV2: String
            get() = url("socialapi/userV2")
    }

    object SocialFriendApi {
        val messageNotiCount: String
            get() = url("socialfriendapi/messageNotiCount")
        val messageWrite: String
            get() = url("socialfriendapi/messageWrite")
    }

    object SocialOtherApi {
        val saveDataDelete: String
            get() = url("socialotherapi/saveDataDelete")
        val saveDataDownload: String
            get() = url("socialotherapi/saveDataDownload")
        val saveDataUpload: String
            get() = url("socialotherapi/saveDataUpload")
        val uploadImage: String
            get() = url("socialotherapi/uploadImage")
    }

    /**
     * server and undefinedRequest name the same root and differ only in the trailing slash,
     * "X/socialweb" versus "X/socialweb/".
     */
    object SocialWeb {
        val login: String
            get() = url("socialweb/login")
        val logout: String
            get() = url("socialweb/logout")
        /** The social web pages' root; pages are server + "/" + path. */
        val server: String
            get() = url("socialweb")
        /** The root a social web page's own path is appended to. */
        val undefinedRequest: String
            get() = url("socialweb/")
    }

    object TimeZone {
        val getCountryCodeByIp: String
            get() = url("timezone/getCountryCodeByIp")
    }

    object Promotion {
        val increaseCount: String
            get() = url("promotion/increaseCount")
    }

    object UserEngagement {
        val consumeCoupon: String
            get() = url("userengagement/consumeCoupon")
    }
}
