/*
 * Provides the public sign-in and account API together with the data types it hands back. Most
 * methods log the call with LoggerImpl, pass their arguments unchanged to AuthV4Impl, and log the
 * return. Results reach the caller through the listener interfaces declared here. Only
 * isAutoSignIn, getPlayerInfo, getIdpList and the ageGateU13 property return a value directly.
 * PlayerInfo, ProfileInfo and ProviderInfo describe the signed-in player and are Serializable, so
 * a PlayerInfo can be turned into a string through Android.serialize and read back with
 * deserialize. The nested Helper object forwards a parallel set of calls to one of two
 * AuthV4Helper implementations, chosen by a configuration flag every time it is used.
 */
package com.galvivo

import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4Helper
import com.galvivo.authv4.helper.AuthV4HelperLegacy
import com.galvivo.authv4.helper.AuthV4HelperPlayGames
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import org.json.JSONObject

object AuthV4 {
    /**
     * Evaluates to "AuthV4" and labels every log line written by the outer object. Helper declares
     * its own TAG, so calls made through Helper are logged as "Helper".
     */
    @JvmStatic
    val TAG: String = AuthV4::class.java.simpleName

    /**
     * The index values have gaps (5, 11, 13, 16, 17 are not used), so index is not the same as
     * ordinal. For example, VK has ordinal 5 but index 6, and AUTO has ordinal 15 but index 99.
     * Code that stores or compares the number must use index explicitly. The value string is
     * spelled the same as the constant name.
     */
    enum class ProviderType(val value: String, val index: Int) : Serializable {
        GUEST("GUEST", 0),
        HIVE("HIVE", 1),
        FACEBOOK("FACEBOOK", 2),
        GOOGLE("GOOGLE", 3),
        QQ("QQ", 4),
        VK("VK", 6),
        WECHAT("WECHAT", 7),
        APPLE("APPLE", 8),
        SIGNIN_APPLE("SIGNIN_APPLE", 9),
        LINE("LINE", 10),
        WEVERSE("WEVERSE", 12),
        GOOGLE_PLAY_GAMES("GOOGLE_PLAY_GAMES", 14),
        HUAWEI("HUAWEI", 15),
        STEAM("STEAM", 18),
        CUSTOM("CUSTOM", 98),
        AUTO("AUTO", 99);

        companion object {
            /**
             * A lookup from value string to constant. The companion init block fills it once.
             * Every value is distinct, so no entry overwrites another.
             */
            private val map = HashMap<String, ProviderType>()

            init {
                for (providerType in values()) {
                    map[providerType.value] = providerType
                }
            }

            @JvmStatic
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    /**
     * AuthV4 Setup API에서 호출한다.
     * @param result 결과
     * @param isAutoSignIn 자동 로그인 여부
     * @param did 기기고유 ID
     * @param providerTypeList Provider Type 리스트
     */
    fun interface AuthV4SetupListener {
        /**
         * did and providerTypeList are nullable, so a listener must handle both being absent, for
         * example when result reports a failure.
         */
        fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?)
    }

    /**
     * AuthV4 SignIn API에서 호출한다.
     * @param result 결과
     * @param playerInfo 플레이어 정보
     */
    fun interface AuthV4SignInListener {
        /**
         * playerInfo is nullable. Listeners should read it only after checking result.
         */
        fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?)
    }

    /**
     * AuthV4 SignOut API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4SignOutListener {
        fun onAuthV4SignOut(result: ResultAPI)
    }

    /**
     * AuthV4 Connect API에서 호출한다.
     * @param result 결과
     * @param conflictPlayer 충돌 플레이어 정보
     */
    fun interface AuthV4ConnectListener {
        /**
         * conflictPlayer is nullable and carries the other player when the connect step reports a
         * conflict. It is null otherwise.
         */
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?)
    }

    /**
     * AuthV4 ResolveConflict API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4ResolveConflictListener {
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    /**
     * AuthV4 Disconnect API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    /**
     * AuthV4 Profile 조회 API에서 호출한다.
     * @param result 결과
     * @param profileInfoList 해당 플레이어의 프로필 정보 ArrayList
     */
    fun interface AuthV4GetProfileListener {
        /**
         * The list is nullable. When present it holds ProfileInfo entries, which are not full
         * PlayerInfo objects.
         */
        fun onAuthV4GetProfile(
                result: ResultAPI,
                profileInfoList: ArrayList<ProfileInfo>?
        )
    }

    /**
     * AdultConfirm API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    /**
     * 점검 정보를 나타낸다.
     */
    open class AuthV4MaintenanceInfo: DataModel {
        /**
         * type starts at 0 and is left at 0 by the third constructor, which takes no type
         * argument.
         */
        var type: Int = 0
        var title : String = ""
        var message: String = ""
        var button: String = ""
        /**
         * Defaults to UNDEFINED, a value that findValue never returns. Seeing UNDEFINED here
         * therefore means no constructor or caller has set an action.
         */
        var action: AuthV4MaintenanceActionType = AuthV4MaintenanceActionType.UNDEFINED
        var url: String = ""
        var remainingTime = 0
        var startDate: String = ""
        var endDate: String = ""
        /**
         * customerButton and customerLink are set only by the third constructor. The other two
         * constructors leave them empty.
         */
        var customerButton = ""
        var customerLink = ""
        /**
         * Stays null unless the second constructor is used or a caller assigns it. toString does
         * not print this field.
         */
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        /**
         * Sets the nine core fields. customerButton and customerLink stay empty and exButtons
         * stays null.
         */
        constructor(
                type: Int,
                title: String,
                message: String,
                button: String,
                action: AuthV4MaintenanceActionType,
                url: String,
                remainingTime: Int,
                startDate: String,
                endDate: String
        ) {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }
        /**
         * The same as the first constructor, with an added list of extra buttons that is stored as
         * passed.
         */
        constructor(
                type: Int,
                title: String,
                message: String,
                button: String,
                action: AuthV4MaintenanceActionType,
                url: String,
                remainingTime: Int,
                startDate: String,
                endDate: String,
                exButtons: List<AuthV4MaintenanceExtraButton>
        ) {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }
        /**
         * Takes no type, so type stays 0, and takes no extra buttons, so exButtons stays null. The
         * trailing comma after customerLink is legal Kotlin syntax.
         */
        constructor(
                title: String,
                message: String,
                button: String,
                action: AuthV4MaintenanceActionType,
                url: String,
                remainingTime: Int,
                startDate: String,
                endDate: String,
                customerButton: String,
                customerLink: String,

        ) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * Writes one indented line per scalar field and ends with a blank line. exButtons is not
         * included, so a record's extra buttons are missing from logs that print it.
         */
        override fun toString(): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("AuthV4MaintenanceInfo: ").append("\n")
            stringBuilder.append("    type: ").append(type).append("\n")
            stringBuilder.append("    title: ").append(title).append("\n")
            stringBuilder.append("    message: ").append(message).append("\n")
            stringBuilder.append("    button: ").append(button).append("\n")
            stringBuilder.append("    action: ").append(action).append("\n")
            stringBuilder.append("    url: ").append(url).append("\n")
            stringBuilder.append("    remainingTime: ").append(remainingTime).append("\n")
            stringBuilder.append("    startDate: ").append(startDate).append("\n")
            stringBuilder.append("    endDate: ").append(endDate).append("\n")
            stringBuilder.append("    customerButton: ").append(customerButton).append("\n")
            stringBuilder.append("    customerLink: ").append(customerLink).append("\n")
            stringBuilder.append("\n")
            return stringBuilder.toString()
        }
    }
    /**
     * A plain holder for one extra button: an action, its url and its label. It does not extend
     * DataModel and does not override toString.
     */
    class AuthV4MaintenanceExtraButton(var action: AuthV4MaintenanceActionType, var url: String, var button: String)
    /**
     * Each constant carries an Int code. findValue maps codes back to constants, and stringValue
     * gives the code as text.
     */
    enum class AuthV4MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        /**
         * Returns the code as text, for example EXIT gives "2" and UNDEFINED gives "-1".
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            // UNDEFINED(-1)은 조회되지 않는다.
            @JvmStatic
            fun findValue(value:Int) : AuthV4MaintenanceActionType? {
                // Only the codes 0 to 3 map to a constant. Any other code, such as 4, gives null,
                // so callers must supply their own fallback.
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }
    }

    /**
     * AuthV4 Maintnance Check 응답을 전달하는 listener
     * @param result 결과
     */
    fun interface AuthV4MaintenanceListener {
        /**
         * Delivers a nullable list. A single check can yield several maintenance records.
         */
        fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?)
    }

    /**
     * AuthV4 ShowProfile API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4ShowProfileListener {
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    /**
     * AuthV4 ShowTerms API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4ShowTermsListener {
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    /**
     * AuthV4 ShowInquiry API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4ShowInquiryListener {
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    /**
     * AuthV4 ShowChatbotInquiry API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4ShowChatbotInquiryListener {
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    /**
     * AuthV4 ShowMyInquiry API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4ShowMyInquiryListener {
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    /**
     * AuthV4 CheckProvider API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4CheckProviderListener {
        /**
         * This same listener type is used by checkProvider and by setProviderChangedListener, so
         * one implementation can serve both calls.
         */
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)
    }

    /**
     * AuthV4 ShowDeviceManagement API에서 호출한다.
     * @param result 결과
     */
    fun interface AuthV4ShowDeviceManagementListener {
        fun onAuthV4ShowDeviceManagement(result: ResultAPI)
    }

    /**
     * AuthV4 GetHiveTalkPlusLoginToken API에서 호출한다.
     * @param resultApi 결과
     * @param loginToken 토큰
     */
    fun interface AuthV4GetHiveTalkPlusLoginTokenListener {
        /**
         * loginToken is declared non-null, unlike most payloads in these listeners.
         */
        fun onAuthV4GetHiveTalkPlusLoginToken(resultApi: ResultAPI, loginToken: String)
    }

    /**
     * This is a plain interface, not a fun interface, so Kotlin callers must pass an object
     * expression rather than a lambda. The callback returns the ProviderType that was asked for,
     * so one listener can serve requests for several providers.
     */
    interface AuthV4ProviderFriendsListener {
        /**
         * provider 친구목록을 콜백한다.
         * @param result 결과
         * @param providerUserIdList Provider idp와 그수량
         */
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>?)
    }

    /**
     * Player 정보를 나타낸다.
     * @return [playerId] 플레이어ID
     *         [playerName] 플레이어 닉네임
     *         [playerImageUrl] 플레이어 정보 이미지
     */
    open class ProfileInfo : DataModel, Serializable {
        /**
         * The fields default to 0 and empty strings, so an instance built with the no-argument
         * constructor is valid but empty.
         */
        var playerId: Long = 0
        var playerName: String = ""
        var playerImageUrl: String = ""

        /**
         * PlayerInfo's no-argument constructor relies on this constructor.
         */
        constructor() : super()

        constructor(playerId: Long, playerName: String, playerImageUrl: String) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        companion object {
            /**
             * Declared as a const in the companion, so it compiles to a static field on
             * ProfileInfo that Java serialization reads. Serialized PlayerInfo data includes this
             * superclass, so changing the number makes earlier serialized strings unreadable.
             * PlayerInfo.deserialize then returns null.
             */
            private const val serialVersionUID: Long = 4839752348329
        }

        /**
         * Prints the runtime class name, so a PlayerInfo printed through this method is labelled
         * PlayerInfo.
         */
        override fun toString(): String {
            val builder = StringBuilder()
            builder.append(this.javaClass.simpleName).append(" =\n")
                    .append("    playerId: ").append(playerId).append("\n")
                    .append("    playerName: ").append(playerName).append("\n")
                    .append("    playerImageUrl: ").append(playerImageUrl).append("\n\n")
            return builder.toString()
        }
    }

    /**
     * Player 정보를 나타낸다.
     */
    class PlayerInfo : ProfileInfo, Serializable {
        /**
         * playerToken and did default to empty strings. Only the full constructors set them.
         */
        var playerToken: String = ""
        var did: String = ""
        /**
         * Built-in providers are keyed by enum, while customProviderInfoData is keyed by provider
         * name. isGuest checks both maps.
         */
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = HashMap()
        var customProviderInfoData: HashMap<String, ProviderInfo> = HashMap()

        constructor() : super()

        /**
         * This constructor has no explicit super() call, so it implicitly uses ProfileInfo's
         * no-argument constructor. customProviderInfoData stays an empty map. The map argument is
         * stored by reference, so later changes the caller makes to that map also appear in this
         * object.
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>) {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
        }

        /**
         * Same as the previous constructor, but it also stores the custom-provider map, again by
         * reference.
         */
        constructor(playerId: Long, playerName: String, playerImageUrl: String, playerToken: String, did: String, providerInfoData: HashMap<ProviderType, ProviderInfo>, customProviderInfoData: HashMap<String, ProviderInfo>) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
            this.customProviderInfoData = customProviderInfoData
        }

        /**
         * playerInfo hex string으로 serialize해준다.
         */
        fun serialize(): String {
            // The cast chooses the Serializable overload of Android.serialize. The whole object
            // graph is written, including both provider maps and the ProfileInfo fields.
            return Android.serialize(this as Serializable)
        }

        /**
         * Returns true only when both maps are empty. A player with only a custom entry such as
         * "MYIDP" is not a guest. A player whose providerInfoData holds a GUEST key also counts as
         * non-guest, because only emptiness is checked.
         */
        fun isGuest(): Boolean {
            val isProviderInfoEmpty = providerInfoData.isEmpty()
            val iscustomProviderInfoEmpty = customProviderInfoData.isEmpty()

            return isProviderInfoEmpty && iscustomProviderInfoEmpty
        }

        companion object {
            private const val serialVersionUID: Long = 3738492374234

            /**
             * hex string을 playerInfo로 deserialize한다.
             */
            fun deserialize(hexString: String?): PlayerInfo? {
                // Null, "" and whitespace-only strings such as "   " return null without calling
                // Android.deserialize.
                return (if (hexString.isNullOrBlank()) null else {
                    try {
                        // Any exception returns null. This includes a ClassCastException when the
                        // data holds another type and a failure caused by a changed
                        // serialVersionUID. Callers therefore cannot tell corrupt input from blank
                        // input.
                        Android.deserialize(hexString!!) as PlayerInfo
                    } catch (e: Exception) {
                        null
                    }
                })
            }
        }

        /**
         * Prints the scalar fields first, then each map entry on its own line. Each entry's value
         * comes from ProviderInfo.toString, which begins with a newline, so every entry spans
         * several indented lines.
         */
        override fun toString(): String {
            val builder = StringBuilder()
            builder.append(this.javaClass.simpleName).append(" =\n")
                    .append("    playerId : ").append(playerId).append("\n")
                    .append("    playerName : ").append(playerName).append("\n")
                    .append("    playerImageUrl : ").append(playerImageUrl).append("\n")
                    .append("    playerToken : ").append(playerToken).append("\n")
                    .append("    did : ").append(did).append("\n")

            // Each map section header is followed by an empty line before its entries.
            builder.append("    providerInfoData").append(" : ").append("\n\n")
            for (key: ProviderType in providerInfoData.keys) {
                builder.append("    ").append(key).append(" : ").append(providerInfoData[key]).append("\n")
            }

            builder.append("    customProviderInfoData").append(" : ").append("\n\n")
            for (key: String in customProviderInfoData.keys) {
                builder.append("    ").append(key).append(" : ").append(customProviderInfoData[key]).append("\n")
            }

            return builder.toString()
        }
    }

    /**
     * Player의 Provider 정보를 나타낸다.
     * [providerName] Provider 이름
     *         [providerType] Provider Type
     *         [providerUserId] User ID
     *         [providerAppId] App ID
     *         [providerEmail] Email
     */
    class ProviderInfo : DataModel, Serializable {
        /**
         * No constructor sets providerEmail. It keeps its empty default unless a caller assigns it
         * later.
         */
        var providerName: String = ""
        /**
         * Non-null with no initializer, so every constructor must assign it.
         */
        var providerType: ProviderType
        var providerUserId: String = ""
        var providerAppId: String? = null
        var providerEmail: String = ""

        /**
         * The name is derived from the type, for example GOOGLE gives providerName "GOOGLE", so
         * the two fields agree.
         */
        constructor(providerType: ProviderType, providerUserId: String, providerAppId: String?) : super() {
            this.providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * A known name maps to its constant, for example "LINE" gives LINE. An unknown or
         * differently cased name gives CUSTOM, for example "MYIDP" or "line", and the given string
         * is kept as providerName.
         */
        constructor(providerName: String, providerUserId: String, providerAppId: String?) : super(){
            this.providerName = providerName
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * Shorthand constructors that default providerUserId to "" where it is not given and
         * providerAppId to null.
         */
        constructor(providerType: ProviderType) : this(providerType, "", null)
        constructor(providerType: ProviderType, providerUserId: String) : this(providerType, providerUserId, null)
        constructor(providerName: String, providerUserId: String) : this(providerName, providerUserId, null)

        companion object {
            private const val serialVersionUID: Long = 9834592837492
        }

        /**
         * Indented six spaces and opened with a newline so the result nests under the entry lines
         * that PlayerInfo.toString writes.
         */
        override fun toString(): String {
            val builder = StringBuilder()
            builder.append("\n")
                    .append("      providerName: ").append(providerName).append("\n")
                    .append("      providerType: ").append(providerType).append("\n")
                    .append("      providerUserId: ").append(providerUserId).append("\n")
                    .append("      providerAppId: ").append(providerAppId).append("\n")
                    .append("      providerEmail: ").append(providerEmail).append("\n")
            return builder.toString()
        }
    }

    /**
     * setup API
     * (* SetupListener callback 설정 필요)
     * @param setupListener setup 결과를 받을 콜백 인터페이스 객체 {@link AuthV4SetupListener}
     */
    @JvmStatic
    fun setup(setupListener: AuthV4SetupListener?) {
        // Unlike the other API methods, setup writes only the return log and no called log.
        AuthV4Impl.setup(setupListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 바로 가입 혹은 로그인 실행이 가능한지 여부 반환 setup Listener를 이용하던 기존 방식과 동일하나,
     * callback 방식이 아닌 return 값으로 바로 받는다.
     * @return (Boolean)
     */
    @Suppress("unused")
    @JvmStatic
    fun isAutoSignIn(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // Reads the flag straight from AuthV4Impl and returns it synchronously, with no callback.
        val result = AuthV4Impl.isAutoSignIn
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $result")
        return result
    }

    /**
     *  getAgeGateU13() API
     */
    @Suppress("DEPRECATION", "unused")
    val ageGateU13: Boolean
        @Deprecated("4.10.1")
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            // The unqualified Configuration resolves to the com.galvivo package. This is not the
            // com.galvivo.core.Configuration that Helper reads.
            val result = Configuration.getAgeGateU13()
            LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $result")
            return result
        }

    /**
     * playerInfo 객체의 properties를 조회하기 위해 사용하는 API ( userName, imageUrl 등 )
     * @return [playerInfo] 플레이어 정보 {@link PlayerInfo}
     */
    @JvmStatic
    fun getPlayerInfo(): PlayerInfo? {
        LoggerImpl.apiCalledLog(TAG, "")
        val result = AuthV4Impl.getPlayerInfo()
        // The whole PlayerInfo is passed to LoggerImpl.iL. The return log below carries only
        // playerId, which shows "null" when no player is held.
        LoggerImpl.iL(TAG, "PlayerInfo : $result")
        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : ${result?.playerId}")
        return result
    }

    /**
     * 사용 가능한 IDP List API
     * @return (List<ProviderType>) 사용 가능한 Provider 목록 {@link ProviderType}
     */
    @JvmStatic
    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")
        // Returns a List. Helper.getIdpList wraps this in a new ArrayList for callers that need
        // that type.
        val result = AuthV4Impl.getIdpList()
        LoggerImpl.apiReturnLog(TAG, "getIDPList")
        return result
    }

    /**
     * signIn API
     * @param providerType
     * @param signInListener signIn 결과를 받을 콜백 인터페이스 객체 {@link AuthV4SignInListener}
     */
    @JvmStatic
    fun signIn(providerType: ProviderType, signInListener: AuthV4SignInListener?) {
        // providerType is non-null here, so .value is safe to read. connect and disconnect instead
        // accept a nullable type.
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.value, signInListener))
        AuthV4Impl.signIn(providerType, signInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * SignInWithAuthKey API
     * @param authKey authKey
     * @param signInListener signIn 결과를 받을 콜백 인터페이스 객체 {@link AuthV4SignInListener}
     */
    @JvmStatic
    fun signInWithAuthKey(authKey: String?, signInListener: AuthV4SignInListener?){
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "authKey = %s, listener = %s", authKey,
                signInListener
            )
        )

        // authKey may be null and is passed on unchanged.
        AuthV4Impl.signInWithAuthKey(authKey, signInListener)

        LoggerImpl.apiReturnLog(
            TAG,
            ""
        )
    }

    /**
     * signOut API
     * @param signOutListener signOut 결과를 받을 콜백 인터페이스 객체 {@link AuthV4SignOutListener}
     */
    @JvmStatic
    fun signOut(signOutListener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", signOutListener))
        AuthV4Impl.signOut(signOutListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Player 삭제
     * @param signOutListener signOut 결과를 받을 콜백 인터페이스 객체 {@link AuthV4SignOutListener}
     */
    @JvmStatic
    fun playerDelete(signOutListener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", signOutListener))
        // Reuses the sign-out listener type, so a single AuthV4SignOutListener can receive both
        // sign-out and player-delete results.
        AuthV4Impl.playerDelete(signOutListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun connect(providerType: ProviderType?, connectListener: AuthV4ConnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = $providerType, listener = $connectListener"))
        // A null providerType is forwarded as is. Any handling of null happens inside AuthV4Impl.
        AuthV4Impl.connect(providerType, connectListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun connectWithAuthKey(authKey: String?, connectListener: AuthV4ConnectListener?){
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "listener = $connectListener"
            )
        )

        // Only the listener is logged for this call. authKey is forwarded but not written to the
        // log.
        AuthV4Impl.connectWithAuthKey(authKey, connectListener)

        LoggerImpl.apiReturnLog(
            TAG,
            ""
        )
    }

    @JvmStatic
    fun disconnect(providerType: ProviderType?, disconnectListener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = $providerType, listener = $disconnectListener"))
        AuthV4Impl.disconnect(providerType, disconnectListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun disconnectWithName(providerName: String?, disconnectListener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerName = %s, listener = %s", providerName, disconnectListener))
        // Calls the String overload of AuthV4Impl.disconnect, which lets a provider be named by
        // string, such as a custom provider name, instead of by enum.
        AuthV4Impl.disconnect(providerName, disconnectListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun selectConflict(selectedPlayerId: Long, signInListener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, signInListener))
        // Only the chosen player id is passed on. The outcome arrives as a sign-in result through
        // AuthV4SignInListener.
        AuthV4Impl.selectConflict(selectedPlayerId, signInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun resolveConflict(resolveConflictListener: AuthV4ResolveConflictListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", resolveConflictListener))
        AuthV4Impl.resolveConflict(resolveConflictListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getProfile(playerIdList: ArrayList<Long>?, getProfileListener: AuthV4GetProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", getProfileListener))
        // A null or empty id list is forwarded unchanged.
        AuthV4Impl.getProfile(playerIdList, getProfileListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 signIn UI 호출 API (* SignInListener callback 설정 필요)
     * @param signInListener signIn 결과를 받을 콜백 인터페이스 객체 {@link AuthV4SignInListener}
     */
    @JvmStatic
    fun showSignIn(signInListener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", signInListener))
        AuthV4Impl.showSignIn(signInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 conflict UI 호출 API (* SignInListener callback 설정 필요)
     * @param signInListener signIn 결과를 받을 콜백 인터페이스 객체 {@link AuthV4SignInListener}
     */
    @JvmStatic
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, signInListener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", signInListener))
        // Both maps are forwarded as is and may be null. The result comes back as a sign-in
        // result.
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, signInListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 ProfileConflict UI 호출 API
     * @param playerId 플레이어ID
     * @param showProfileListener profile UI 호출 결과를 받을 콜백 인터페이스 객체 {@link AuthV4ShowProfileListener}
     */
    @JvmStatic
    fun showProfile(playerId: Long, showProfileListener: AuthV4ShowProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, showProfileListener))
        AuthV4Impl.showProfile(playerId, showProfileListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 inquiry UI 호출 API
     * @param showInquiryListener 결과를 받을 콜백 인터페이스 객체 {@link AuthV4ShowInquiryListener}
     */
    @JvmStatic
    fun showInquiry(showInquiryListener: AuthV4ShowInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", showInquiryListener))
        AuthV4Impl.showInquiry(showInquiryListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 chatbot UI 호출 API
     * @param showInquiryListener 결과를 받을 콜백 인터페이스 객체 {@link AuthV4ShowChatbotInquiryListener}
     */
    @JvmStatic
    fun showChatbotInquiry(additionalInfo: String, showInquiryListener: AuthV4ShowChatbotInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", showInquiryListener))
        // additionalInfo is forwarded but not logged. Only the listener appears in the call log.
        AuthV4Impl.showChatbotInquiry(additionalInfo, showInquiryListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 myInquiry UI 호출
     * @param showMyInquiryListener 결과를 받을 콜백 인터페이스 객체 {@link AuthV4ShowMyInquiryListener}
     */
    @JvmStatic
    fun showMyInquiry(showMyInquiryListener: AuthV4ShowMyInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", showMyInquiryListener))
        AuthV4Impl.showMyInquiry(showMyInquiryListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 terms UI 호출 API
     * @param showTermsListener 결과를 받을 콜백 인터페이스 객체 {@link AuthV4ShowTermsListener}
     */
    @JvmStatic
    fun showTerms(showTermsListener: AuthV4ShowTermsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", showTermsListener))
        AuthV4Impl.showTerms(showTermsListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 클라이언트 내부에서 getAdultConfirm UI 호출 API
     * @param showAdultConfirmListener 결과를 받을 콜백 인터페이스 객체 {@link AuthV4AdultConfirmListener}
     */
    @JvmStatic
    fun showAdultConfirm(showAdultConfirmListener: AuthV4AdultConfirmListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", showAdultConfirmListener))
        AuthV4Impl.showAdultConfirm(showAdultConfirmListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun checkProvider(providerType: ProviderType?, checkProviderListener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = $providerType, listener = $checkProviderListener"))
        AuthV4Impl.checkProvider(providerType, checkProviderListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun checkMaintenance(autoMaintenanceCheck: Boolean, hiveMaintenanceListener: AuthV4MaintenanceListener?) {
        // The flag is logged under the label "isShow".
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", autoMaintenanceCheck, hiveMaintenanceListener))
        AuthV4Impl.checkMaintenance(autoMaintenanceCheck, hiveMaintenanceListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun checkBlacklist(autoLogout: Boolean, hiveMaintenanceListener: AuthV4MaintenanceListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", autoLogout, hiveMaintenanceListener))
        // Reports through the same listener type as checkMaintenance, so the blacklist outcome
        // also arrives as a list of AuthV4MaintenanceInfo.
        AuthV4Impl.checkBlacklist(autoLogout, hiveMaintenanceListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showDeviceManagement(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getHiveTalkPlusLoginToken(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Provider 변경 결과를 받을 리스너를 설정한다.
     * @param providerChangedListener 결과를 받을 콜백 인터페이스 객체 {@link AuthV4CheckProviderListener}
     */
    @Suppress("unused")
    @JvmStatic
    fun setProviderChangedListener(providerChangedListener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", providerChangedListener))
        // A null listener is accepted and passed on.
        AuthV4Impl.setProviderChangedListener(providerChangedListener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 약관 검사 리셋
     */
    @Suppress("unused")
    @JvmStatic
    fun resetAgreement() {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.resetAgreement()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * FB Permission값을 설정한다.
     * @param permission 권한값(Facebook Permission)
     */
    @Suppress("unused")
    @JvmStatic
    fun setFacebookPermission(permission: List<String>) {
        LoggerImpl.apiCalledLog(TAG, "")
        // The permission list is forwarded but not logged.
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * provider 친구 목록을 조회한다.
     * @param providerType Provider Type
     * @param listener 결과를 받을 콜백 인터페이스 객체 {@link AuthV4ProviderFriendsListener}
     */
    @Suppress("unused")
    @JvmStatic
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Only the listener is logged. The requested providerType is passed on but is not in the
        // log.
        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Forwards a parallel API to an AuthV4Helper. getIdpList is the exception: it calls back into
     * the outer object.
     */
    object Helper {
        /**
         * Evaluates to "Helper" and hides the outer TAG inside this object, so Helper's log lines
         * are labelled "Helper".
         */
        val TAG = Helper::class.java.simpleName

        /**
         * The getter runs on every access, so changing googleLegacySupport between calls sends the
         * next call to the other implementation. true selects AuthV4HelperLegacy and false selects
         * AuthV4HelperPlayGames.
         */
        private val helper: AuthV4Helper
            get() = if (com.galvivo.core.Configuration.googleLegacySupport)
                AuthV4HelperLegacy
            else
                AuthV4HelperPlayGames

        /**
         * 사용 가능한 IDP List API
         * @return (ArrayList<ProviderType>) 사용 가능한 Provider 목록 {@link ProviderType}
         */
        @JvmStatic
        fun getIdpList(): ArrayList<ProviderType> {
            LoggerImpl.apiCalledLog(TAG, "")
            // Copies the outer list into a new ArrayList, so changes the caller makes do not reach
            // the list AuthV4Impl returned. The outer call writes its own pair of logs under
            // "AuthV4".
            val result = ArrayList(AuthV4.getIdpList())
            LoggerImpl.apiReturnLog(TAG, "getIDPList")
            return result
        }

        /**
         * Sync for 'Hive ID'
         * @param listener
         */
        @JvmStatic
        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Login for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun signIn(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Logout for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun signOut(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Player 삭제 API
         * @param listener 결과를 받을 콜백 인터페이스 객체
         */
        @JvmStatic
        fun playerDelete(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.playerDelete(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Connect for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.connect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Disconnect for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.disconnect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Show Conflict for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun showConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Show Conflict for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Switch Account for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun switchAccount(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Resolve Conflict for Google Play Game Service
         * @param listener
         */
        @JvmStatic
        fun resolveConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Show Achievements
         * @param listener
         */
        @JvmStatic
        fun showAchievements(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements Reveal
         * @param achievementId
         */
        @JvmStatic
        fun achievementsReveal(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            // Forwarding to the two-argument overload means one call writes two called logs and
            // two return logs under "Helper": outer called, inner called, inner return, outer
            // return.
            achievementsReveal(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements Reveal
         * @param achievementId
         * @param listener
         */
        @JvmStatic
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            // A null listener is allowed. The one-argument overload always passes null.
            helper.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements Unlock
         * @param achievementId
         */
        @JvmStatic
        fun achievementsUnlock(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            // Like achievementsReveal, this forwards with a null listener, so the logs appear
            // twice.
            achievementsUnlock(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements Unlock
         * @param achievementId
         * @param listener
         */
        @JvmStatic
        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            helper.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements Increment
         * @param incrementalAchievementId
         * @param value
         */
        @JvmStatic
        fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            // Forwards with a null listener. For example, ("ach1", 5) logs "ach1, 5" twice before
            // the helper is reached.
            achievementsIncrement(incrementalAchievementId, value, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Achievements Increment
         * @param incrementalAchievementId
         * @param value
         * @param listener
         */
        @JvmStatic
        fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            helper.achievementsIncrement(incrementalAchievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Show Leaderboard
         * @param listener
         */
        @JvmStatic
        fun showLeaderboard(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Leaderboards SubmitScore
         * @param leaderboardId
         * @param score
         */
        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            // Only leaderboardId is logged. score is forwarded but does not appear in either log
            // line.
            leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Leaderboards SubmitScore
         * @param leaderboardId
         * @param score
         * @param listener
         */
        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            helper.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * A plain interface rather than a fun interface, so Kotlin callers must pass an object
         * expression.
         */
        interface AuthV4HelperListener {
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?)
        }

        /**
         * Collects one player's conflict display data: a fixed playerId plus key/value game data.
         * The game data is nested under "game_data" when read through getPlayerData or
         * ToJSONObject.
         */
        class ConflictSingleViewInfo(val playerId: Long) {
            /**
             * Starts empty. The methods shown here only ever add the "game_data" entry, which
             * getPlayerData writes.
             */
            internal var playerData = mutableMapOf<String, Any>()
            /**
             * Every setValue overload stores into this map. setGameData can replace it entirely.
             */
            private var gameData = mutableMapOf<String, Any>()

            /**
             * Doubles are stored as text, for example 1.5 becomes "1.5" and 2.0 becomes "2.0".
             * Every value set through setValue therefore ends up as a String.
             */
            fun setValue(key: String, value: Double) {
                setValue(key, value.toString())
            }

            fun setValue(key: String, value: String) {
                // A repeated key overwrites the earlier value.
                gameData[key] = value
            }

            /**
             * Ints are stored as text, for example 3 becomes "3".
             */
            fun setValue(key: String, value: Int) {
                setValue(key, value.toString())
            }

            /**
             * Replaces the map by reference. Values set earlier are dropped, and later setValue
             * calls write into the caller's map.
             */
            fun setGameData(gameData: MutableMap<String, Any>) {
                this.gameData = gameData
            }

            fun getPlayerData(): MutableMap<String, Any> {
                // Refreshes "game_data" on every call so it points at the current gameData. The
                // method returns the live internal map, not a copy.
                playerData["game_data"] = gameData
                return playerData
            }

            /**
             * On success produces {"playerId": id, "conflictSingleViewInfo": {...}}, where the
             * inner object holds each playerData entry, including "game_data".
             */
            fun ToJSONObject(): JSONObject {
                val jsonObject = JSONObject()
                // 실패하면 빈 JSONObject를 반환한다.
                return kotlin.runCatching {
                    // JSONObject.put returns the same object, so the last put below is the value
                    // runCatching yields on success. On failure the result is a new empty
                    // JSONObject, not the partly filled jsonObject.
                    jsonObject.put("playerId", playerId)
                    val jsonObject1 = JSONObject()
                    // getPlayerData is called here so "game_data" is current before the keys are
                    // read. The loop then reads values directly from playerData.
                    for (key in getPlayerData().keys) {
                        jsonObject1.put(key, playerData[key])
                    }
                    jsonObject.put("conflictSingleViewInfo", jsonObject1)
                }.getOrDefault(JSONObject())
            }
        }
    }
}
