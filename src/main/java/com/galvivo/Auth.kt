package com.galvivo

import com.galvivo.auth.AuthImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

object Auth {

    // TAG
    @JvmStatic
    val TAG: String = "Auth"

    /**
     * バインディングされたログインタイプをリターンする
     * Returns a bound login type all.
     */
    @JvmStatic
    val loginType: LoginType?
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            val result: LoginType? = AuthImpl.loginType
            LoggerImpl.apiReturnLog(TAG, "LoginType : $result")
            return result
        }

    /**
     * 現在ログインされたアカウント情報をリターンする
     * Returns the currently logged in account informations.
     */
    @JvmStatic
    val account: Account
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            val result: Account = AuthImpl.getAccount()
            LoggerImpl.apiReturnLog(TAG, "Account : $result")
            return result
        }

    // Listener
    interface AuthInitializeListener {
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }

    // Static methods
    /**
     * 承認初期化
     * Initializes authorization.
     * @param listener AuthInitializeListener
     */
    @JvmStatic
    fun initialize(listener: AuthInitializeListener) {
        // No apiCalledLog is written here, unlike the other entry points; only the return is
        // logged. The second argument is passed as null.
        AuthImpl.initializeV4(listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Result data model
    class AuthInitResult() : DataModel() {
        /**
         * Defaults apply when the did-only constructor is used: GUEST, not authorized, no PGS
         * login, and null player fields.
         */
        var loginType: LoginType = LoginType.GUEST
        var did: String? = null
        var isAuthorized: Boolean = false
        var isPGSLogin: Boolean = false
        var playerName: String? = null
        var playerId: String? = null

        constructor(did: String?) : this() {
            this.did = did
        }

        /**
         * Sets every field; use this form when the result carries an authorization state rather
         * than only a did.
         */
        constructor(isAuthorized: Boolean, loginType: LoginType, did: String?, isPGSLogin: Boolean, playerName: String?, playerId: String?) : this() {
            this.isAuthorized = isAuthorized
            this.loginType = loginType
            this.did = did
            this.isPGSLogin = isPGSLogin
            this.playerName = playerName
            this.playerId = playerId
        }
    }

    // LoginType Model
    /**
     * ログインタイプ
     * Login types
     */
    enum class LoginType(val value: String) {
        /**
         * ゲスト
         * Guest
         */
        GUEST("guest"),

        /**
         * アカウント
         * Account
         */
        ACCOUNT("account"),

        /**
         * Android: バインディング時にユーザーが自ら選択
         * iOS: ゲスト以外のアクセストークンを使ってログイン
         */
        SELECT("select"),

        /**
         * ログインされているアカウントを返しユーザーが別アカウントにログインすることを許可しない
         */
        AUTO("auto");

        /**
         * The map is built in the companion's init block, which runs after all constants exist, so
         * values() is complete here.
         */
        companion object {
            private val map = HashMap<String, LoginType>()

            @JvmStatic
            fun getLoginType(key: String): LoginType? {
                // Returns null for any string that is not exactly one of the value strings; the
                // match is case-sensitive, so "Guest" gives null.
                return map[key]
            }

            /**
             * Fills the lookup table once, keyed by each constant's value string, so
             * getLoginType("guest") returns GUEST. Every constant has a distinct value, so no
             * entry is overwritten.
             */
            init {
                for (loginType in values()) {
                    map[loginType.value] = loginType
                }
            }
        }
    }

    /**
     * ログインタイプ別アカウント
     * Login account by login type.
     */
    open class Account() : HiveLifecycle.HiveAccount() {

        /**
         * The four-argument form leaves uidSession null; use the five-argument form when a session
         * value is available.
         */
        constructor(vid: String?, uid: String?, did: String?, accessToken: String?) : this() {
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
        }

        constructor(vid: String?, uid: String?, did: String?, accessToken: String?, uidSession: String?) : this() {
            this.vid = vid
            this.uid = uid
            this.did = did
            this.accessToken = accessToken
            this.uidSession = uidSession
        }

    }

    // Static methods
    /**
     * 指定されたログインタイプでHIVEにログイン
     * Logins to the HIVE with specified authType.
     * @param loginType LoginType
     * @param listener AuthLoginListener
     */
    @JvmStatic
    fun login(loginType: LoginType, listener: AuthLoginListener) {
        // Logs loginType.value, the lowercase string such as "guest", rather than the enum name.
        LoggerImpl.apiCalledLog(TAG, String.format("authType = %s, listener = %s", loginType.value, listener))
        AuthImpl.login(loginType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthLoginListener {
        fun onAuthLogin(result: ResultAPI,
                        loginType: LoginType?,
                        currentAccount: Account?,
                        usedAccount: Account?)
    }

    // Static methods
    /**
     * ログインタイプ選択UIを表示する
     * Shows UI for choosing a login type.
     * @param currentVidData [String: Any?] -> currently logged-in account's vid, uid, hiveToken informations.
     * @param usedVidData [String: Any?] -> Informations of the account that has logged in the last used time on this device.
     * @param listener AuthLoginListener.
     */
    @JvmStatic
    fun showLoginSelection(currentVidData: Map<String, Any?>,
                           usedVidData: Map<String, Any?>,
                           listener: Auth.AuthLoginListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // Both maps are passed through unchanged; their keys are the vid, uid and token fields
        // described above.
        AuthImpl.showLoginSelection(currentVidData, usedVidData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Static methods
    /**
     * @see showLoginSelection
     * @param selectedVid -> HiveSDKで返却したvid値
     * @param listener AuthLoginListener
     */
    @JvmStatic
    fun bindLogin(selectedVid: String, listener: AuthLoginListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.bindLogin(selectedVid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthLogoutListener {
        fun onAuthLogout(result: ResultAPI)
    }

    // Static methods
    /**
     * ログアウトする
     * Logs out.
     * @param listener
     */
    @JvmStatic
    fun logout(listener: AuthLogoutListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.logout(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthShowTermsListener {
        fun onAuthShowTerms(result: ResultAPI)
    }

    // Static methods
    /**
     * 各サービス地域の利用規約を表示する
     * Shows the terms of service of each service area.
     * @param listener AuthShowTermsListener
     */
    @JvmStatic
    fun showTerms(listener: AuthShowTermsListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // The UI work is posted to the main thread, so this method can return, and log its return,
        // before showTerms has run. The listener may fire after this call has finished.
        Android.runOnMainThread {
            // メインスレッドで行う処理
            AuthImpl.showTerms(listener)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    enum class AuthMaintenanceActionType(val value: Int) {
        /**
         * 未定義
         * Undefined
         */
        UNDEFINED(-1),

        /**
         * タイムオウバー
         * Timeover
         */
        TIMEOVER(0),

        /**
         * ULRを使用
         * Use the ULR
         */
        OPEN_URL(1),

        /**
         * ゲーム終了
         * Exit the game
         */
        EXIT(2),

        /**
         * 何もしない
         * Do nothing
         */
        DONE(3);

        /**
         * Gives the numeric code as text, e.g. "2" for EXIT and "-1" for UNDEFINED.
         */
        val stringValue: String
            get() = value.toString()

        companion object {
            @JvmStatic
            fun findValue(value: Int): AuthMaintenanceActionType? {
                // UNDEFINED(-1) is deliberately absent, so findValue(-1) returns null rather than
                // UNDEFINED, the same as any other unknown number. Callers must handle null
                // instead of expecting UNDEFINED.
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

    // Model class for Java
    class AuthMaintenanceExtraButton() {
        /**
         * Null until assigned; the no-argument constructor gives no action, an empty url and an
         * empty button label.
         */
        var action: AuthMaintenanceActionType? = null
        var url = ""
        var button = ""
        constructor(action: AuthMaintenanceActionType, url: String, button: String) : this() {
            this.action = action
            this.url = url
            this.button = button
        }
    }

    // Model  class for Java
    open class AuthMaintenanceInfo() : DataModel() {
        var title = ""
        var message = ""
        var button = ""
        var url = ""
        var customerButton = ""
        var customerLink = ""
        /**
         * Declared nullable with an empty default. Only the constructor that also takes type and
         * exButtons sets it.
         */
        var originResponse: String? = ""
        /**
         * Stays 0 unless the nine-argument constructor supplies a type.
         */
        var type = 0
        var action: AuthMaintenanceActionType? = null
        var remainingTime = 0
        /**
         * Null, not an empty list, when a constructor without exButtons is used, so readers must
         * check for null.
         */
        var exButtons: List<AuthMaintenanceExtraButton>? = null

        /**
         * Leaves customerButton, customerLink, type, exButtons and originResponse at their
         * defaults.
         */
        constructor(title: String, message: String, button: String, action: AuthMaintenanceActionType, url: String, remainingTime: Int) : this() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
        }

        /**
         * Same as the six-argument form, plus the customer button and link; exButtons stays null.
         */
        constructor(title: String, message: String, button: String, action: AuthMaintenanceActionType, url: String, remainingTime: Int, customerButton: String, customerLink: String) : this() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * Same as the six-argument form, plus extra buttons; the customer fields stay empty.
         */
        constructor(title: String, message: String, button: String, action: AuthMaintenanceActionType, url: String, remainingTime: Int, exButtons: List<AuthMaintenanceExtraButton>) : this() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
        }

        /**
         * The only constructor that sets type and originResponse.
         */
        constructor(type: Int, title: String, message: String, button: String, action: AuthMaintenanceActionType, url: String, remainingTime: Int, exButtons: List<AuthMaintenanceExtraButton>, originResponse: String) : this() {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
            this.originResponse = originResponse
        }
    }

    interface AuthMaintenanceListener {
        /**
         * authMaintenanceInfo is nullable, so the listener can be called without any maintenance
         * info.
         */
        fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    // Static methods
    /**
     * メインテナンス情報を確認する
     * Checking maintenance information
     * @param isShow Pass true if you want to show UI using authMaintenanceInfo model class. If you want to handle it yourself, pass false and implement the listener.
     * @param listener AuthMaintenanceListener
     */
    @JvmStatic
    fun checkMaintenance(isShow: Boolean, listener: AuthMaintenanceListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // When isShow is true the UI is built from the AuthMaintenanceInfo model; when it is false
        // the caller handles the listener result itself.
        AuthImpl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Static methods
    /**
     * 権限申請の画面を表示する。
     * Displays the screen for requesting permissions.
     * @param listener PermissionViewDataListener.
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // Unlike the others this method is not @JvmStatic, so Java callers must go through
        // Auth.INSTANCE.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Static methods
    /**
     * 緊急切替を行う.
     */
    @JvmStatic
    fun setEmergencyMode (): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // Returns the Boolean from AuthImpl unchanged, after logging it.
        val result = AuthImpl.setEmergencyMode()
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    // Static methods
    /**
     * 緊急切替を行う.
     * @param uid
     */
    @JvmStatic
    fun setEmergencyModeWithUid(uid: String?): Boolean {
        LoggerImpl.apiCalledLog(TAG, "uid = $uid")
        // uid may be null; it is passed through to AuthImpl unchanged.
        val result = AuthImpl.setEmergencyModeWithUid(uid)
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    // Listener
    interface AuthAdultConfirmListener {
        fun onAuthAdultConfirm (result: ResultAPI)
    }

    // Static methods
    /**
     * 成人認証を表示する.
     * Shows the adult confirmation on the main thread.
     * @param listener AuthAdultConfirmListener
     */
    @JvmStatic
    fun showAdultConfirm(listener: AuthAdultConfirmListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // As with showTerms, the adult confirmation is queued on the main thread; the return log
        // here does not mean the screen has been shown.
        Android.runOnMainThread {
            // メインスレッドで行う処理
            AuthImpl.showAdultConfirm(listener)
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Static methods
    /**
     * Facebookログインで使うpermissionを指定する。
     * @param permission facebookのlogin authentication permission
     */
    @JvmStatic
    fun setFacebookPermission(permission: List<String>) {
        // Passes the list straight through with no logging.
        AuthImpl.setFacebookPermission(permission)
    }

}
