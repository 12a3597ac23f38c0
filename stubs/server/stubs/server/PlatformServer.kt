// Stand-in for the platform server the SDK talks to (sign-in, provisioning, billing verification,
// promotion, push, social, logs). A small HTTP/1.1 server on the loopback address and a free port,
// started in-process by the example runner and by tests. It speaks the protocol's wire encodings
// (signed and AES-encrypted bodies for the authv4/provision/membership family, hashed ones for
// logincenter, plain JSON for the rest) and answers each path it knows from the request and from
// what it has stored (players by device id, tokens it issued). Feature areas add their paths.
package stubs.server

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class PlatformServer : Closeable {
    companion object {
        /** How the game's sessions are counted before the device reports them: sessions, or seconds. */
        const val SESSION_MAX_NUM = 5
        const val SESSION_MAX_TIME = 3600
        const val ADULT_AGE = 19
    }

    /** One decoded call: the path ("group/name"), its JSON body and its request headers. */
    class Call(val path: String, val body: JSONObject, val headers: Map<String, String>) {
        fun header(name: String): String? = headers.entries.firstOrNull { it.key.equals(name, true) }?.value
    }

    /** What a path answers: a JSON body, extra headers and the HTTP status. */
    class Answer(val json: JSONObject, val headers: Map<String, String> = emptyMap(), val status: Int = 200)

    private enum class Family { SIGNED, HASHED, PLAIN }

    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val pool = Executors.newCachedThreadPool { Thread(it, "platform-server").apply { isDaemon = true } }
    private val routes = ConcurrentHashMap<String, (Call) -> Answer>()
    private val dropped = AtomicInteger(0)

    /** Every call answered, path by path, for a test to look at. */
    val calls: MutableList<Call> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String = "http://127.0.0.1:${socket.localPort}"

    /** Players by device id, and the player each issued token belongs to. */
    val players = ConcurrentHashMap<String, JSONObject>()
    val tokens = ConcurrentHashMap<String, Long>()
    val guestVids = ConcurrentHashMap<String, String>()
    val pushTokens = ConcurrentHashMap<String, String>()

    /** The game's push sender ids, and the pushes players opened (bulk id by device id). */
    val pushSenders: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val pushOpens: MutableList<Pair<String, String>> = java.util.Collections.synchronizedList(mutableListOf())
    /** Each device's push agreement (notice, night) as the player last set it. */
    val pushAgreements = ConcurrentHashMap<String, Pair<Int, Int>>()
    val dids = ConcurrentHashMap<String, String>()

    /** The provider accounts each player holds (idp id to user id), the player owning each account, and blacklisted players. */
    val idpsOf = ConcurrentHashMap<Long, MutableMap<String, String>>()
    val owners = ConcurrentHashMap<String, Long>()
    val blacklisted: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val analyticsLogs: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    /** The game's settings on the server: the providers it offers, its terms and its notices. */
    val idps: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf("GUEST", "HIVE"))
    val agreements: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    val maintenance: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    /** Membership accounts (name to member id) and the web sessions issued to them (session to member id). */
    val members = ConcurrentHashMap<String, String>()
    val memberSessions = ConcurrentHashMap<String, String>()

    /** The game account (vid) of each membership account (uid), for the V1 login. */
    val accountVids = ConcurrentHashMap<String, String>()

    /** Social: members' display names (uid to name), friends (uid to uids), the messages sent to each uid and the members each uid invited. */
    val socialNames = ConcurrentHashMap<String, String>()
    val friends = ConcurrentHashMap<String, MutableSet<String>>()
    val messages = ConcurrentHashMap<String, MutableList<String>>()
    val invitations = ConcurrentHashMap<String, MutableList<String>>()

    /** The players (vid) who confirmed being adults. */
    val adults: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Device management: each player's devices, the phone set for the account, the SMS codes sent to phones and their signatures. */
    val devices = ConcurrentHashMap<Long, MutableList<JSONObject>>()
    val phones = ConcurrentHashMap<Long, String>()
    val smsCodes = ConcurrentHashMap<String, String>()
    private val smsSignatures = ConcurrentHashMap<String, String>()
    private val verifiedSms: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * In-app purchase: the markets the game sells on (market_id 1 Google Play, 2 OneStore, with
     * their pid lists), the game's products (market pid to title), the game's OneStore license key,
     * and the purchases whose receipts it verified.
     */
    val iapMarkets: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList(listOf(2, 1).map { id ->
        JSONObject().put("market_id", id).put("market_pid_list", org.json.JSONArray(listOf("gem_100", "gem_500")))
            .put("market_subscription_pid_list", org.json.JSONArray(listOf("vip_month")))
    })
    val iapProducts = ConcurrentHashMap(mapOf("gem_100" to "100 gems", "gem_500" to "500 gems", "vip_month" to "VIP month"))
    val oneStoreLicenseKey = "MIIB-game-onestore-license-key"
    val verifiedPurchases: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * The Lebi wallet (market_id 3, listed when a test adds it to iapMarkets): the products it sells
     * at their Lebi prices, each player's (vid) balance, and the purchases paid from it that the
     * game has not finished (orderId, productId, price).
     */
    val lebiPrices = ConcurrentHashMap(mapOf("gem_100" to 100, "gem_500" to 450))
    val lebiBalances = ConcurrentHashMap<String, Int>()
    val lebiPurchases = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Refunded purchases each account (vid) has to pay back (refund_idx, market_pid, title, price, currency, repaid), and the V1 login sessions. */
    val refunds = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val v1Sessions = ConcurrentHashMap<String, String>()

    /** The questions players sent to the customer center. */
    val inquiries: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    private val nextPlayerId = AtomicLong(10_000)

    init {
        route("authv4/signIn") { call -> signIn(call) }
        route("provision/addDownload") { call ->
            val did = call.body.text("did")
            if (did.isEmpty()) authAnswer(1001, "did is missing") else authAnswer(0, "ok")
        }
        route("logincenter/guestLogin") { call -> guestLogin(call) }
        route("logincenter/login") { call -> accountLogin(call) }
        // The V1 (active user) calls: the device's id, its sessions, terms and notices.
        route("activeuser/download") { call ->
            val did = call.body.text("did").ifEmpty { "D" + nextPlayerId.incrementAndGet() }
            ok().put("did", did).put("session_max_num", SESSION_MAX_NUM).put("session_max_time", SESSION_MAX_TIME).let(::Answer)
        }
        route("activeuser/getAgreement") { call ->
            ok().put("hive_country", call.body.text("country").uppercase()).put("agreement", JSONObject().put("show", 0).put("version", 1)).let(::Answer)
        }
        for (path in listOf("referrer", "sessionLog", "agreement", "updateDid")) route("activeuser/$path") { Answer(ok()) }
        route("activeuser/getWhiteListDomainByActiveUser") { Answer(ok().put("white_list_domains", org.json.JSONArray())) }
        // The V1 notice is the game's first maintenance notice, if any.
        route("activeuser/getNotice") { Answer(ok().apply { maintenance.firstOrNull()?.let { put("notice", it) } }) }
        route("logincenter/logout") { call ->
            val vid = call.body.text("vid")
            if (vid.isNotEmpty() && vid !in guestVids.values) Answer(JSONObject().put("errno", 1102).put("error", "unknown vid"))
            else Answer(ok())
        }
        route("logincenter/preLogin") { call ->
            Answer(ok().put("vid", guestVids[call.body.text("did")] ?: "").put("uid", "").put("platform", ""))
        }
        route("activeuser/getDid") { call ->
            // A device without an android id gets a new did each time.
            val androidId = call.body.text("android_id").ifEmpty { UUID.randomUUID().toString() }
            Answer(JSONObject().put("errno", 0).put("error", "").put("did", dids.getOrPut(androidId) { "D" + nextPlayerId.incrementAndGet() }))
        }
        route("provision/metadataInitInteraction") { call ->
            val country = call.body.text("country").uppercase()
            authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("hive_country", country)
                .put("game_id", call.body.text("appid")).put("white_list_domains", org.json.JSONArray())))
        }
        route("provision/getAgreement") { call ->
            authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("hive_country", call.body.text("country").uppercase())
                .put("agreement", org.json.JSONArray(agreements.toList())).put("maintenance", org.json.JSONArray(maintenance.toList()))))
        }
        route("provision/getMaintenance") {
            authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("maintenance", org.json.JSONArray(maintenance.toList()))))
        }
        // The analytics logs the SDK sends, kept for a test to look at.
        route("analytics/sendLog") { call ->
            val logs = call.body.optJSONArray("data")
            if (logs == null) Answer(JSONObject().put("result_code", 1).put("result_msg", "no logs"))
            else { for (i in 0 until logs.length()) analyticsLogs.add(logs.getJSONObject(i)); Answer(JSONObject().put("result_code", 0)) }
        }
        route("authv4/idp") { authAnswer(0, "ok", JSONObject().put("data", org.json.JSONArray(idps.map { JSONObject().put("idp_id", it) }))) }
        route("provision/addSetInfo") { call -> playerCall(call) { authAnswer(0, "ok") } }
        route("provision/agreementDetermineBasePlayer") { call -> playerCall(call) { authAnswer(0, "ok") } }
        route("authv4/signInPlayer") { call -> playerCall(call) { id -> authAnswer(0, "ok", JSONObject().put("data", idpList(id))) } }
        route("authv4/customAuthSignInIdp") { call ->
            val key = call.body.text("custom_auth_key")
            if (key.isEmpty()) authAnswer(4001, "custom auth key is missing") else idpSignIn("CUSTOM", key, call.body.text("did"))
        }
        route("authv4/signInIdp") { call ->
            val (idp, user) = call.body.text("idp_id") to call.body.text("idp_user_id")
            if (verified(idp, user, call.body.text("idp_token"))) idpSignIn(idp, user, call.body.text("did")) else authAnswer(4001, "invalid idp token")
        }
        route("authv4/connect") { call ->
            playerCall(call) { id ->
                val (idp, user) = call.body.text("idp_id") to call.body.text("idp_user_id")
                val owner = owners["$idp:$user"]
                when {
                    !verified(idp, user, call.body.text("idp_token")) -> authAnswer(4001, "invalid idp token")
                    owner != null && owner != id -> authAnswer(1002, "already registered player_id", JSONObject().put("data",
                        JSONObject().put("player_id", owner).put("idp_id", idp).put("idp_user_id", user)))
                    else -> { link(id, idp, user); authAnswer(0, "ok") }
                }
            }
        }
        // No account here signs in through a gamer-id page, so the answer names none.
        route("authv4/isGamerId") { call ->
            authAnswer(0, "ok", JSONObject().put("url", "").put("data", JSONObject().put("idp_user_id", call.body.text("idp_user_id").ifEmpty { call.body.text("custom_auth_key") })))
        }
        route("authv4/customAuthConnect") { call ->
            playerCall(call) { id ->
                val key = call.body.text("custom_auth_key")
                val owner = owners["CUSTOM:$key"]
                when {
                    key.isEmpty() -> authAnswer(4001, "custom auth key is missing")
                    owner != null && owner != id -> authAnswer(1002, "already registered player_id", JSONObject().put("data",
                        JSONObject().put("player_id", owner).put("idp_id", "CUSTOM").put("idp_user_id", key)))
                    else -> { link(id, "CUSTOM", key); authAnswer(0, "ok") }
                }
            }
        }
        route("authv4/disconnect") { call ->
            playerCall(call) { id ->
                val idp = call.body.text("idp_id")
                val user = idpsOf[id]?.remove(idp) ?: return@playerCall authAnswer(4001, "not connected: $idp")
                owners.remove("$idp:$user")
                authAnswer(0, "ok")
            }
        }
        route("authv4/selectIdp") { call ->
            playerCall(call) { id ->
                // The provider account the player chose stays with (moves to) the signed-in player.
                val account = call.body.optJSONObject("player") ?: return@playerCall authAnswer(4001, "no player")
                owners["${account.text("idp_id")}:${account.text("idp_user_id")}"]?.let { idpsOf[it]?.remove(account.text("idp_id")) }
                link(id, account.text("idp_id"), account.text("idp_user_id"))
                authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("player_id", id).put("idp_id", account.text("idp_id"))
                    .put("idp_user_id", account.text("idp_user_id"))), mapOf("Authorization" to issueToken(id)))
            }
        }
        route("authv4/playerDelete") { call ->
            playerCall(call) { id ->
                idpsOf.remove(id)?.forEach { (idp, user) -> owners.remove("$idp:$user") }
                players.values.removeIf { it.getLong("player_id") == id }
                tokens.values.removeIf { it == id }
                authAnswer(0, "ok")
            }
        }
        route("authv4/deviceGet") { call ->
            playerCall(call) { id ->
                val list = org.json.JSONArray(devices[id].orEmpty().map { JSONObject(it.toString()).apply { remove("device_key") } })
                authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("player_id", id).put("phone_number", phones[id] ?: "").put("device", list)))
            }
        }
        route("authv4/deviceGetSeq") { call ->
            playerCall(call) { id ->
                val mine = devices[id]?.firstOrNull { it.optString("device_key") == call.body.text("device_key") }
                if (mine == null) authAnswer(4004, "no such device") else authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("seq", mine.getString("seq"))))
            }
        }
        route("authv4/deviceModify") { call ->
            playerCall(call) { id ->
                device(id, call.body.text("seq"))?.put("device_name", call.body.text("device_name"))?.let { authAnswer(0, "ok") } ?: authAnswer(4004, "no such device")
            }
        }
        route("authv4/deviceDelete") { call ->
            playerCall(call) { id -> if (devices[id]?.remove(device(id, call.body.text("seq"))) == true) authAnswer(0, "ok") else authAnswer(4004, "no such device") }
        }
        // The code goes to the phone (smsCodes, which a test reads as the player would); its signature proves it once verified.
        route("authv4/smsSend") { call ->
            playerCall(call) {
                val phone = call.body.text("phone_number")
                if (phone.isEmpty()) authAnswer(4001, "phone number is missing") else {
                    smsCodes[phone] = "%06d".format(java.util.Random().nextInt(1_000_000))
                    val signature = UUID.randomUUID().toString().also { smsSignatures[it] = phone }
                    authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("signature", signature)))
                }
            }
        }
        route("authv4/smsVerify") { call ->
            playerCall(call) {
                val phone = smsSignatures[call.body.text("signature")]
                if (phone != null && smsCodes[phone] == call.body.text("code")) { verifiedSms.add(call.body.text("signature")); authAnswer(0, "ok") }
                else authAnswer(4003, "wrong code")
            }
        }
        route("authv4/deviceSetUser") { call ->
            playerCall(call) { id ->
                val signature = call.body.text("signature")
                val phone = smsSignatures[signature]
                if (!verifiedSms.remove(signature) || phone != call.body.text("phone_number")) authAnswer(4003, "phone not verified") else {
                    phones[id] = phone
                    signedInOn(id, call.body.text("device_key"))
                    authAnswer(0, "ok")
                }
            }
        }
        route("authv4/blacklist") { call ->
            playerCall(call) { id ->
                if (id !in blacklisted) authAnswer(0, "ok")
                else authAnswer(2001, "blocked", JSONObject().put("data", JSONObject().put("block_category_title", "Blocked")
                    .put("block_msg", "player $id is blocked").put("block_category_action", 2)))
            }
        }
        route("authv4/talkPlusGetToken") { call ->
            playerCall(call) { id -> authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("token", "talk-" + issueToken(id)))) }
        }
        route("profileapi/getPlayer") { call ->
            val ids = call.body.optJSONArray("player_id") ?: org.json.JSONArray()
            val known = (0 until ids.length()).map { ids.optLong(it) }.filter { id -> players.values.any { it.getLong("player_id") == id } }
            authAnswer(0, "ok", JSONObject().put("data", org.json.JSONArray(known.map { JSONObject().put("player_id", it).put("profile_name", "player $it") })))
        }
        // Whether the player still has to confirm being an adult, and the page for it.
        route("adultconfirm/adultCheck") { call ->
            val vid = call.body.text("vid")
            when {
                vid.isEmpty() -> Answer(ok().put("result", "E").put("result_msg", "no player"))
                vid in adults -> Answer(ok().put("result", "N"))
                else -> Answer(ok().put("result", "Y").put("auth_url", "$baseUrl/adultconfirm/page"))
            }
        }
        route("push/agreeV1Set") { call ->
            val did = call.body.text("did")
            if (did.isEmpty()) Answer(JSONObject().put("errno", 1).put("error", "no did"))
            else { pushAgreements[did] = call.body.optInt("ad_push") to call.body.optInt("night_push"); Answer(ok()) }
        }
        route("push/agreeV1Get") { call ->
            // A device that never agreed gets the defaults: notices on, night pushes off.
            val agreed = pushAgreements[call.body.text("did")]
            val (notice, night) = agreed ?: (1 to 0)
            Answer(ok().put("agreement", if (agreed != null) 1 else 0).put("ad_push", notice).put("night_push", night))
        }
        // Social (V1 members): the member's profile, friends, other profiles and messages.
        route("socialapi/userMe") { call -> memberCall(call) { uid -> Answer(socialProfile(uid).put("error_code", 0)) } }
        route("socialapi/userV2/profile") { call ->
            memberCall(call) { uid ->
                socialNames[uid] = call.body.text("name")
                Answer(JSONObject().put("error_code", 0).put("data", org.json.JSONArray().put(socialProfile(uid))))
            }
        }
        // Friends with a game account, without one, the members this member invited, and all of them.
        val friendsOf = mapOf<String, (String) -> Collection<String>>(
            "ingame" to { uid -> friends[uid].orEmpty().filter { accountVids.containsKey(it) } },
            "outgame" to { uid -> friends[uid].orEmpty().filter { !accountVids.containsKey(it) } },
            "invited" to { uid -> invitations[uid].orEmpty() },
            "allgame" to { uid -> friends[uid].orEmpty() })
        for ((type, list) in friendsOf) route("socialapi/friends/$type") { call ->
            memberCall(call) { uid -> Answer(JSONObject().put("error_code", 0).put("data", org.json.JSONArray(list(uid).map(::socialProfile)))) }
        }
        route("socialapi/invitations") { call ->
            memberCall(call) { uid ->
                val limit = call.body.optInt("limit").takeIf { it > 0 } ?: Int.MAX_VALUE
                Answer(JSONObject().put("error_code", 0).put("data", org.json.JSONArray(invitations[uid].orEmpty().take(limit).map(::socialProfile))))
            }
        }
        route("socialfriendapi/messageNotiCount") { call ->
            memberCall(call) { uid -> Answer(JSONObject().put("error_code", 0).put("data", JSONObject().put("messages_count", messages[uid].orEmpty().size))) }
        }
        route("socialapi/profiles") { call ->
            memberCall(call) {
                val vids = call.body.optJSONArray("vid_list") ?: org.json.JSONArray()
                val uids = (0 until vids.length()).mapNotNull { i -> accountVids.entries.firstOrNull { it.value == vids.optString(i) }?.key }
                Answer(JSONObject().put("error_code", 0).put("data", org.json.JSONArray(uids.map(::socialProfile))))
            }
        }
        route("socialfriendapi/messageWrite") { call ->
            val to = call.body.text("uid")
            if (to !in members.values) Answer(JSONObject().put("error_code", 404).put("error_msg", "no such member"))
            else {
                messages.getOrPut(to) { java.util.Collections.synchronizedList(mutableListOf()) }.add(call.body.text("text"))
                // An invitation is kept for the member who sent it (known by the session).
                val from = memberSessions[call.body.text("uid_sessionkey")]
                if (call.body.optBoolean("invite") && from != null) invitations.getOrPut(from) { java.util.Collections.synchronizedList(mutableListOf()) }.add(to)
                Answer(JSONObject().put("error_code", 0).put("uid", to))
            }
        }
        // In-app purchase: one body with "api"; result 0 is success.
        route("iapv4/market") {
            Answer(JSONObject().put("result", 0).put("market_list", org.json.JSONArray(iapMarkets))
                .put("onestore_license_key", oneStoreLicenseKey).put("market_select_url", ""))
        }
        route("iapv4/product") { call ->
            // The game's products among those the market described, with the market's price.
            val described = call.body.optJSONArray("market_product_list") ?: org.json.JSONArray()
            val products = (0 until described.length()).map { described.getJSONObject(it) }.mapNotNull { product ->
                val pid = product.optString("product_id").ifEmpty { product.optString("productId") }
                val micros = product.optString("price_amount_micros").ifEmpty { product.optString("priceAmountMicros") }.toLongOrNull() ?: 0
                iapProducts[pid]?.let { title ->
                    JSONObject().put("market_pid", pid).put("title", title).put("price", micros / 1E06)
                        .put("currency", product.optString("price_currency_code").ifEmpty { product.optString("priceCurrencyCode") })
                }
            }
            Answer(JSONObject().put("result", 0).put("product_list", org.json.JSONArray(products)).put("update_date", "${System.currentTimeMillis() / 1000}"))
        }
        route("iapv4/purchase") { call -> iapPurchase(call) }
        route("iapv4verify/refundInfo") { call ->
            if (!validSession(call.body)) invalidSession
            else Answer(JSONObject().put("result", 0).put("refund_list", org.json.JSONArray(refunds[call.body.text("vid")].orEmpty().filter { !it.optBoolean("repaid") })))
        }
        route("iapv4verify/verifyRepayment") { call -> verifyRepayment(call) }
        route("iapv4/lebi") { call -> lebi(call) }
        route("iapv4/signature") { Answer(JSONObject().put("result", 0).put("signature", UUID.randomUUID().toString())) }
        route("push/sender") { Answer(ok().put("sender", pushSenders.joinToString(","))) }
        route("push/confirm") { call ->
            val bulk = call.body.text("bulk_id")
            if (bulk.isEmpty()) Answer(JSONObject().put("errno", 1).put("error", "no bulk id"))
            else { pushOpens.add(call.body.text("did") to bulk); Answer(ok()) }
        }
        route("push/tokenReg") { call ->
            val token = call.body.text("gcm_token")
            if (token.isEmpty()) Answer(JSONObject().put("errno", 1).put("error", "no token"))
            else {
                pushTokens[call.body.text("did")] = token
                Answer(JSONObject().put("errno", 0).put("error", ""))
            }
        }
    }

    /**
     * Promotion: the game's promotion pages (pid, type_webview, content_key, style, url; a banner may
     * carry banner_detail), its news menus and news banners (type_camp, type_banner), the review and
     * exit dialogs' texts, the invitations each player (vid) sent and the coupons still to use, and
     * the pictures banners show (PNG bytes by name, served at promotion/picture/<name>). The logs it
     * got (open, click, review and exit answers, video, cpi, counters) are kept in order.
     */
    val promotionPictures = ConcurrentHashMap<String, ByteArray>()
    val promotionPages: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
    val newsMenus: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
    val newsBanners: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
    val review = JSONObject().put("label_title", "Enjoying the game?").put("label_msg", "Tell others what you think.")
        .put("label_ok", "Review").put("label_no", "No").put("label_next", "Later").put("market", "onestore")
    val exitDialog = JSONObject().put("label_title", "Exit").put("label_msg", "Leave the game?").put("label_exit", "Exit")
        .put("label_cancel", "Cancel").put("label_more_games", "More games")
    val uaInvites = ConcurrentHashMap<String, MutableList<String>>()
    val coupons: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val promotionLogs: MutableList<Pair<String, JSONObject>> = java.util.concurrent.CopyOnWriteArrayList()

    init {
        // The answers carry result_code (200 is success) and result_message.
        fun promotionAnswer(extra: JSONObject = JSONObject()) = Answer(extra.put("result_code", 200).put("result_message", "success"))
        fun promotion(call: Call) = call.body.optJSONObject("promotion") ?: JSONObject()
        fun typeMatches(wanted: String, given: String) = wanted == "all" || given == "all" || wanted == given
        route("promotionv2/init") { call ->
            val promotion = promotion(call)
            val type = promotion.optString("type_webview")
            val key = promotion.text("content_key")
            val hidden = promotion.optJSONArray("dont_show_again_click_pid") ?: org.json.JSONArray()
            val hiddenPids = (0 until hidden.length()).map { hidden.optInt(it) }
            val pages = promotionPages.filter { page ->
                typeMatches(type, page.optString("type_webview")) && (key.isEmpty() || page.optString("content_key") == key) &&
                    (promotion.optString("forced") == "on" || page.optInt("pid") !in hiddenPids)
            }
            promotionAnswer(JSONObject().put("webview", org.json.JSONArray(pages)))
        }
        route("promotionv2/navigation") { call ->
            if (call.body.text("appid").isEmpty()) Answer(JSONObject().put("errors", org.json.JSONArray(listOf("appid is missing"))))
            else Answer(JSONObject().put("errors", org.json.JSONArray()).put("result", JSONObject().put("gift_box_icon_url", "")
                .put("badge_expire_second", 86400).put("menu_list", org.json.JSONArray(newsMenus))))
        }
        for (path in listOf("bannerList", "banner")) route("promotionv2/$path") { call ->
            val promotion = promotion(call)
            val banners = newsBanners.filter {
                typeMatches(promotion.optString("type_camp"), it.optString("type_camp")) && typeMatches(promotion.optString("type_banner"), it.optString("type_banner"))
            }
            promotionAnswer(JSONObject().put("banner", org.json.JSONArray(banners)).put("count", banners.size))
        }
        route("promotionv2/badge") { call ->
            // A page has news until the player opened its content (click_info by content key).
            val clicks = promotion(call).optJSONArray("click_info") ?: org.json.JSONArray()
            val seen = (0 until clicks.length()).map { clicks.getJSONObject(it) }.map { it.text("content_key").ifEmpty { it.text("dashboard_nav_id") } }
            val targets = mapOf("news" to "news", "notice" to "notice", "custom_view" to "customview", "custom_board" to "customboard")
            val badges = promotionPages.filter { it.optString("content_key") !in seen && it.optString("type_webview") in targets }.map {
                JSONObject().put("target", targets[it.optString("type_webview")]).put("content_key", it.optString("content_key")).put("type_badge", "new")
            }
            promotionAnswer(JSONObject().put("badge", org.json.JSONArray(badges)))
        }
        route("promotionv2/review") { promotionAnswer(JSONObject(review.toString())) }
        route("promotionv2/moreGames") { promotionAnswer(JSONObject(exitDialog.toString()).put("url", "$baseUrl/promotion/moregames")) }
        route("promotionv2/uaUser") { call ->
            val vid = call.body.optJSONObject("user")?.text("vid").orEmpty()
            val link = "$baseUrl/invite/$vid"
            val invited = uaInvites[vid].orEmpty().size
            val campaign = JSONObject().put("title", "Invite a friend").put("description", "A gift for each friend").put("img", "")
                .put("order", 1).put("item", JSONObject().put("gem", 10)).put("count", invited).put("limit", 10).put("campaign_id", "invite")
            val stage = JSONObject(campaign.toString()).put("campaign_id", "invite_stage").put("goal", JSONObject().put("count", invited).put("total", 5))
            promotionAnswer(JSONObject().put("ua_data", JSONObject().put("invite_message", "Play with me!")
                .put("invite_link", JSONObject().put("common", link).put("hivemsg", "$link?via=hive").put("facebook", "$link?via=facebook")
                    .put("qrcode", link.toByteArray().joinToString("") { "%02x".format(it) }))
                .put("campaigns", JSONObject().put("each", org.json.JSONArray(listOf(campaign))).put("stage", org.json.JSONArray(listOf(stage))))))
        }
        route("promotionv2/uaSenderInfo") { call ->
            val receiver = call.body.text("receiver_vid")
            val sender = uaInvites.entries.firstOrNull { receiver in it.value }?.key
            promotionAnswer(JSONObject().put("result_status", if (sender == null) 0 else 1).put("sender_vid", sender.orEmpty()))
        }
        for (path in listOf("reviewClick", "moreGamesClick", "newsLogOpenBanner", "newsLogClickBanner", "videoEnd", "videoClose", "cpi")) {
            route("promotionv2/$path") { call -> promotionLogs.add(path to call.body); promotionAnswer() }
        }
        route("promotion/increaseCount") { call -> promotionLogs.add("increaseCount" to call.body); Answer(JSONObject().put("result", 0)) }
        route("userengagement/consumeCoupon") { call ->
            val coupon = call.body.text("couponid")
            if (coupons.remove(coupon)) Answer(JSONObject().put("code", 100).put("msg", "coupon $coupon used"))
            else Answer(JSONObject().put("code", 300).put("msg", "no such coupon or already used: $coupon"))
        }
    }

    fun route(path: String, handler: (Call) -> Answer) {
        routes[path] = handler
    }

    /** The next [count] connections are closed without an answer, as a broken network would. */
    fun dropNext(count: Int) = dropped.set(count)

    fun start(): PlatformServer {
        pool.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // A connection that arrives while the server closes is dropped.
                if (runCatching { pool.execute { serve(client) } }.isFailure) client.close()
            }
        }
        return this
    }

    override fun close() {
        socket.close()
        pool.shutdownNow()
    }

    // ---- the paths ----

    /** A player per device id; its token comes back in the Authorization header. */
    private fun signIn(call: Call): Answer {
        val did = call.body.text("did")
        if (did.isEmpty()) return authAnswer(4001, "invalid did")
        val player = players.getOrPut(did) {
            JSONObject().put("player_id", nextPlayerId.incrementAndGet()).put("did", did)
        }
        val token = issueToken(player.getLong("player_id"))
        signedInOn(player.getLong("player_id"), did)
        return authAnswer(0, "ok", JSONObject().put("data", player).put("policy", JSONObject().put("age_gate_u13", false)),
            mapOf("Authorization" to token))
    }

    /** A call made for a signed-in player: its token must be one this server issued to that player. */
    private fun playerCall(call: Call, answer: (Long) -> Answer): Answer {
        val playerId = tokens[call.header("Authorization") ?: ""]
        return if (playerId == null || playerId != call.body.optLong("player_id")) authAnswer(7001, "invalid token") else answer(playerId)
    }

    /** A device (by its device id) that signed in to a player joins the player's devices once. */
    fun signedInOn(playerId: Long, did: String) {
        val mine = devices.getOrPut(playerId) { java.util.concurrent.CopyOnWriteArrayList() }
        synchronized(mine) {
            if (did.isNotEmpty() && mine.none { it.optString("device_key") == did }) mine.add(JSONObject().put("seq", "${nextPlayerId.incrementAndGet()}")
                .put("device_key", did).put("device_name", "Device ${mine.size + 1}").put("os", "A"))
        }
    }

    private fun device(id: Long, seq: String) = devices[id]?.firstOrNull { it.optString("seq") == seq }

    private fun issueToken(playerId: Long) = UUID.randomUUID().toString().also { tokens[it] = playerId }

    private fun link(playerId: Long, idp: String, user: String) {
        idpsOf.getOrPut(playerId) { ConcurrentHashMap() }[idp] = user
        owners["$idp:$user"] = playerId
    }

    private fun idpList(playerId: Long) =
        org.json.JSONArray((idpsOf[playerId] ?: emptyMap<String, String>()).map { (idp, user) -> JSONObject().put("player_id", playerId).put("idp_id", idp).put("idp_user_id", user) })

    /** A provider account (or the game's own auth key): the player owning it, or a new one for it. */
    private fun idpSignIn(idp: String, user: String, did: String): Answer {
        val playerId = owners["$idp:$user"] ?: nextPlayerId.incrementAndGet().also { id ->
            players["$idp:$user"] = JSONObject().put("player_id", id).put("did", did)
            link(id, idp, user)
        }
        signedInOn(playerId, did)
        return authAnswer(0, "ok", JSONObject().put("data", JSONObject().put("player_id", playerId).put("idp_id", idp).put("idp_user_id", user))
            .put("list", idpList(playerId)), mapOf("Authorization" to issueToken(playerId)))
    }

    /** A membership account proves itself with a session this server issued to it; other providers' tokens can't be checked here. */
    private fun verified(idp: String, user: String, token: String) =
        user.isNotEmpty() && token.isNotEmpty() && (idp != "HIVE" || memberSessions[token] == user)

    /** A page of the platform: a form for one field; sending it ends on the address [location] gives. */
    private fun formPage(client: Socket, body: String, field: String, location: (String, Map<String, String>) -> String) {
        val form = body.split('&').map { it.split('=', limit = 2) }.filter { it.size == 2 }
            .associate { (key, value) -> key to java.net.URLDecoder.decode(value, "UTF-8") }
        val value = form[field].orEmpty()
        if (value.isEmpty()) {
            // The page's other fields (who is asking) go back with the form.
            val hidden = form.filterKeys { it != field }.entries.joinToString("") { (key, value) -> "<input type=\"hidden\" name=\"$key\" value=\"$value\">" }
            val page = "<html><body><form method=\"post\">$hidden<input name=\"$field\"><button>OK</button></form></body></html>"
            write(client, 200, mapOf("Content-Type" to "text/html; charset=utf-8"), page.toByteArray())
            return
        }
        write(client, 302, mapOf("Location" to location(value, form)), ByteArray(0))
    }

    /** A member signs in by name: the member's id (a new one for a new name) and a new session. */
    private fun signInMember(name: String): Pair<String, String> {
        val uid = members.getOrPut(name) { "M" + nextPlayerId.incrementAndGet() }
        return uid to UUID.randomUUID().toString().also { memberSessions[it] = uid }
    }

    /** The Lebi charge page: the amount typed is added to the player's balance; the page ends on c2s://lebiCharge. */
    private fun lebiChargePage(client: Socket, body: String) = formPage(client, body, "amount") { amount, form ->
        val player = JSONObject(form)
        if (validSession(player)) lebiBalances.merge(player.text("vid"), amount.toIntOrNull() ?: 0, Int::plus)
        "c2s://lebiCharge?balance=${lebiBalances[player.text("vid")] ?: 0}"
    }

    /** The membership sign-in page: signing in as a member ends on hive://membership with the member's id and a new session. */
    private fun membershipPage(client: Socket, body: String) = formPage(client, body, "member") { name, _ ->
        val (uid, session) = signInMember(name)
        "hive://membership?uid=$uid&session=$session"
    }

    /** The adult confirmation page: a player (vid) born [ADULT_AGE] or more years ago is confirmed. */
    private fun adultConfirmPage(client: Socket, body: String) = formPage(client, body, "vid") { vid, form ->
        val age = java.time.Year.now().value - (form["birth_year"]?.toIntOrNull() ?: Int.MAX_VALUE)
        if (age >= ADULT_AGE) { adults.add(vid); "c2s://adultAuthResult?result=Y" }
        else "c2s://adultAuthResult?result=N&result_msg=not+an+adult"
    }

    /**
     * A purchase for a signed-in player: before the market, the product must be the game's; after
     * it, the receipt must be one the market signed for the game (OneStore, with the game's license
     * key); the other markets' signatures can't be checked here and are refused.
     */
    private fun iapPurchase(call: Call): Answer {
        val body = call.body
        if (!validSession(body)) return invalidSession
        if (!iapProducts.containsKey(body.text("market_pid"))) return Answer(JSONObject().put("result", 1000201).put("result_msg", "unknown product"))
        if (body.text("api") != "post-purchase") return Answer(JSONObject().put("result", 0))
        val data = verifiedReceipt(body) ?: return Answer(JSONObject().put("result", 1000401).put("result_msg", "receipt not verified"))
        verifiedPurchases.add(JSONObject(data).put("vid", body.text("vid")).put("iap_payload", body.text("iap_payload")))
        return Answer(JSONObject().put("result", 0))
    }

    /** The Lebi wallet's calls ("api"): product, balance, purchase, restore, finish; each answer carries the balance. */
    private fun lebi(call: Call): Answer {
        val body = call.body
        if (!validSession(body)) return invalidSession
        val vid = body.text("vid")
        val unfinished = lebiPurchases.getOrPut(vid) { java.util.concurrent.CopyOnWriteArrayList() }
        fun answer(extra: JSONObject = JSONObject()) = Answer(extra.put("result", 0).put("balance", lebiBalances[vid] ?: 0))
        val pid = body.text("market_pid")
        return when (body.text("api")) {
            "product" -> answer(JSONObject().put("product_list", org.json.JSONArray(lebiPrices.filterKeys { iapProducts.containsKey(it) }
                .map { (id, price) -> JSONObject().put("market_pid", id).put("title", iapProducts[id]).put("price", price) })))
            "balance" -> answer()
            "purchase" -> {
                val price = lebiPrices[pid] ?: return Answer(JSONObject().put("result", 1000201).put("result_msg", "unknown product"))
                // The price is taken only from a balance that covers it.
                val balance = lebiBalances[vid] ?: 0
                if (balance < price) return Answer(JSONObject().put("result", 1000601).put("result_msg", "not enough Lebi for $pid"))
                lebiBalances[vid] = balance - price
                val purchase = JSONObject().put("orderId", "LEBI-${nextPlayerId.incrementAndGet()}").put("productId", pid).put("price", price)
                unfinished.add(purchase)
                answer(JSONObject().put("purchase", purchase))
            }
            "restore" -> answer(JSONObject().put("purchase_list", org.json.JSONArray(unfinished)))
            "finish" -> {
                val done = unfinished.firstOrNull { it.text("productId") == pid }
                    ?: return Answer(JSONObject().put("result", 1000602).put("result_msg", "no purchase of $pid to finish"))
                unfinished.remove(done)
                answer()
            }
            else -> Answer(JSONObject().put("result", 1000001).put("result_msg", "unknown api"))
        }
    }

    /** The purchase server's answer to a call without the player's own session. */
    private val invalidSession get() = Answer(JSONObject().put("result", 1000101).put("result_msg", "invalid session"))

    /** A player's (AuthV4 token) or V1 account's (login session) own session. */
    private fun validSession(body: JSONObject) =
        body.text("vid").isNotEmpty() && (tokens[body.text("vid_sessionkey")]?.toString() == body.text("vid") || v1Sessions[body.text("vid_sessionkey")] == body.text("vid"))

    /** The purchase data of a receipt OneStore signed for the game (its license key) or of a Lebi purchase, or null. */
    private fun verifiedReceipt(body: JSONObject): String? {
        val receipt = runCatching { JSONObject(body.text("hiveiap_receipt")) }.getOrDefault(JSONObject())
        val data = receipt.text("purchase_data")
        val signed = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest((oneStoreLicenseKey + data).toByteArray()))
        // A Lebi receipt is one of the player's own Lebi purchases, as this server recorded it.
        if (body.optInt("market_id") == 3) {
            val orderId = runCatching { JSONObject(data).text("orderId") }.getOrNull()
            return lebiPurchases[body.text("vid")]?.firstOrNull { it.text("orderId") == orderId }?.toString()
        }
        return data.takeIf { body.optInt("market_id") == 2 && it.isNotEmpty() && receipt.text("signature") == signed }
    }

    /** A refund paid back: the receipt must be verified and of the refunded product. */
    private fun verifyRepayment(call: Call): Answer {
        val refund = refunds[call.body.text("vid")]?.firstOrNull { it.text("refund_idx") == call.body.text("refund_idx") }
        val data = verifiedReceipt(call.body)
        if (!validSession(call.body) || refund == null || data == null || JSONObject(data).text("productId") != refund.text("market_pid"))
            return Answer(JSONObject().put("result", 1000401).put("result_msg", "repayment not verified"))
        refund.put("repaid", true)
        return Answer(JSONObject().put("result", 0))
    }

    /**
     * The customer center: the inquiry and chatbot pages take the player's question, which this
     * server keeps; the player's inquiries page lists them and its close ends on customercenter/close.
     */
    private fun customerCenterPage(client: Socket, path: String, body: String) = when (path) {
        "customercenter/inquiry", "customercenter/chatbot" -> formPage(client, body, "question") { question, _ ->
            inquiries.add(question)
            "$baseUrl/customercenter/myInquiry"
        }
        else -> write(client, 200, mapOf("Content-Type" to "text/html; charset=utf-8"),
            "<html><body>${inquiries.joinToString("") { "<p>$it</p>" }}<a href=\"close\">Close</a></body></html>".toByteArray())
    }

    /**
     * The V1 login of a membership account: its game account, which a first login makes of the
     * device's guest; a guest of the device that differs from the account's own asks the player to choose.
     */
    private fun accountLogin(call: Call): Answer {
        val uid = call.body.text("uid")
        if (uid.isEmpty() || memberSessions[call.body.text("token")] != uid) return Answer(JSONObject().put("errno", 1103).put("error", "invalid member session"))
        val guest = call.body.text("vid").takeIf { it in guestVids.values }
        val known = accountVids[uid]
        if (known != null && guest != null && guest != known) {
            return Answer(ok().put("vid", known).put("sessionkey", "").put("url", "$baseUrl/socialweb/select"))
        }
        val vid = accountVids.getOrPut(uid) { guest ?: ("A" + nextPlayerId.incrementAndGet()) }
        // An account with refunded purchases not yet repaid logs in as a refund user (2300).
        val errno = if (refunds[vid].orEmpty().any { !it.optBoolean("repaid") }) 2300 else 0
        val session = UUID.randomUUID().toString().also { v1Sessions[it] = vid }
        return Answer(ok().put("errno", errno).put("vid", vid).put("sessionkey", session).put("url", ""))
    }

    /** A call made for a member: its session must be one this server issued to that member. */
    private fun memberCall(call: Call, answer: (String) -> Answer): Answer {
        val uid = call.body.text("uid")
        return if (uid.isEmpty() || memberSessions[call.body.text("uid_sessionkey")] != uid) Answer(JSONObject().put("error_code", 401).put("error_msg", "invalid member session"))
        else answer(uid)
    }

    private fun socialProfile(uid: String): JSONObject {
        val name = members.entries.firstOrNull { it.value == uid }?.key.orEmpty()
        return JSONObject().put("uid", uid).put("vid", accountVids[uid] ?: "").put("id", name).put("name", socialNames[uid] ?: name)
    }

    private fun guestLogin(call: Call): Answer {
        val did = call.body.text("did")
        if (did.isEmpty()) return Answer(JSONObject().put("errno", 1101).put("error", "invalid did"))
        val vid = guestVids.getOrPut(did) { "G" + nextPlayerId.incrementAndGet() }
        return Answer(JSONObject().put("errno", 0).put("error", "").put("vid", vid).put("sessionkey", UUID.randomUUID().toString()))
    }

    private fun ok() = JSONObject().put("errno", 0).put("error", "")

    /** A field's text; a missing field and JSON null are both "". */
    fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

    fun authAnswer(code: Int, message: String, extra: JSONObject = JSONObject(), headers: Map<String, String> = emptyMap()): Answer {
        extra.put("result_code", code).put("result_msg", message)
        return Answer(extra, headers)
    }

    // ---- transport and encodings ----

    private fun familyOf(path: String): Family = when (path.substringBefore('/')) {
        "authv4", "provision", "membership" -> Family.SIGNED
        "logincenter" -> Family.HASHED
        else -> Family.PLAIN
    }

    private fun serve(client: Socket) = client.use {
        val input = BufferedInputStream(client.getInputStream())
        val requestLine = readLine(input) ?: return
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            headers[line.substringBefore(':').trim()] = line.substringAfter(':').trim()
        }
        val length = headers.entries.firstOrNull { it.key.equals("Content-Length", true) }?.value?.toInt() ?: 0
        val body = ByteArray(length).also { var read = 0; while (read < length) read += input.read(it, read, length - read) }
        if (dropped.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) return

        val path = requestLine.split(' ')[1].trimStart('/')
        if (path == "membership/login") return membershipPage(client, String(body))
        if (path == "socialweb/login") return formPage(client, String(body), "member") { name, _ ->
            val (uid, session) = signInMember(name)
            "c2shub://login?error_code=0&uid=$uid&sessionkey=$session"
        }
        if (path == "adultconfirm/page") return adultConfirmPage(client, String(body))
        if (path == "iapv4/lebi/charge") return lebiChargePage(client, String(body))
        if (path.startsWith("customercenter/")) return customerCenterPage(client, path.substringBefore('?'), String(body))
        if (path.startsWith("promotion/picture/")) {
            val picture = promotionPictures[path.substringAfterLast('/')] ?: return write(client, 404, emptyMap(), "no such picture".toByteArray())
            return write(client, 200, mapOf("Content-Type" to "image/png"), picture)
        }
        if (path.startsWith("promotion/page") || path == "promotion/moregames") {
            val page = "<html><body><p>$path</p><a href=\"interwork://promotion/close\">Close</a></body></html>"
            return write(client, 200, mapOf("Content-Type" to "text/html; charset=utf-8"), page.toByteArray())
        }
        val handler = routes[path]
        if (handler == null) {
            write(client, 404, emptyMap(), "no such path: $path".toByteArray())
            return
        }
        val family = familyOf(path)
        val plain = runCatching { decode(family, body, headers) }.getOrNull()
        if (plain == null) {
            write(client, 400, emptyMap(), "undecodable body".toByteArray())
            return
        }
        val call = Call(path, plain, headers)
        calls.add(call)
        val answer = handler(call)
        val (content, encodingHeaders) = encode(family, answer.json.toString().toByteArray())
        write(client, answer.status, answer.headers + encodingHeaders, content)
    }

    private fun decode(family: Family, body: ByteArray, headers: Map<String, String>): JSONObject {
        fun header(name: String) = headers.entries.first { it.key.equals(name, true) }.value
        val text = when (family) {
            Family.PLAIN -> String(body)
            Family.SIGNED -> {
                val plain = aes(Cipher.DECRYPT_MODE, key("SHA-256", header("TIMESTAMP")), Base64.getDecoder().decode(body))
                require(hex("SHA-256", plain) == header("SIGNATURE")) { "bad signature" }
                String(plain)
            }
            Family.HASHED -> {
                val plain = aes(Cipher.DECRYPT_MODE, key("SHA-1", header("Timestamp")), Base64.getDecoder().decode(body))
                require(hex("SHA-1", plain) == header("Hash")) { "bad hash" }
                String(plain)
            }
        }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun encode(family: Family, plain: ByteArray): Pair<ByteArray, Map<String, String>> {
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        return when (family) {
            Family.PLAIN -> plain to emptyMap()
            Family.SIGNED -> Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, key("SHA-256", timestamp), plain)) to
                mapOf("TIMESTAMP" to timestamp, "SIGNATURE" to hex("SHA-256", plain))
            Family.HASHED -> Base64.getEncoder().encode(aes(Cipher.ENCRYPT_MODE, key("SHA-1", timestamp), plain)) to
                mapOf("Timestamp" to timestamp, "Hash" to hex("SHA-1", plain))
        }
    }

    /** The AES key: the first 16 hex digits of the timestamp's digest, as text. */
    private fun key(algorithm: String, timestamp: String) = hex(algorithm, timestamp.toByteArray()).substring(0, 16).toByteArray()

    private fun hex(algorithm: String, data: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(data).joinToString("") { "%02x".format(it) }

    private fun aes(mode: Int, key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
            doFinal(data)
        }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (line.size() == 0) null else line.toString()
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.write(c)
        }
    }

    private fun write(client: Socket, status: Int, headers: Map<String, String>, content: ByteArray) {
        val head = StringBuilder("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n")
        (mapOf("Content-Type" to "application/json; charset=utf-8") + headers + mapOf("Content-Length" to "${content.size}",
            "Connection" to "close")).forEach { (k, v) -> head.append("$k: $v\r\n") }
        head.append("\r\n")
        client.getOutputStream().apply {
            write(head.toString().toByteArray())
            write(content)
            flush()
        }
    }
}
