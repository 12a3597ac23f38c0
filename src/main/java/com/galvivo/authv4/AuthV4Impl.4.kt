package com.galvivo.authv4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

// Sign-in, conflict selection and profile display entry points of AuthV4, with their argument
// checks and callbacks.
internal object AuthV4Impl : HiveAuthV4 {

    //Member Variables
    private var isSetup = false
    /**
     * This flag is shared by showSignIn and showConflictSelection, so only one sign UI is open at
     * a time. A second call gets -3.
     */
    private var isInProgressSign = false

    private var playerInfo: AuthV4.PlayerInfo? = null

    //Callback Parameter
    private var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    /**
     * A non-blank value selects customProviderInfoData when the conflict provider is looked up in
     * showConflictSelection.
     */
    private var recentCustomSignInAuthKey: String? = null //For Conflict (Custom)

    /**
     * All error callbacks in this object go through this handler, so they run on the main thread.
     */
    private val mainLooperHandler = Handler(Looper.getMainLooper())


    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4.AuthV4GetProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // The field is copied to a local val so every check and the later network call see one
        // value, and so Kotlin can smart-cast it to non-null.
        val fPlayerInfo = this.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] Need AuthV4 setup first")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getProfile] Need AuthV4 setup first"
            )
            // Failures are posted to the main looper, so the listener is never called back on the
            // caller's stack. A null listener gets no callback at all, only a log line.
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        if (fPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        if (playerIdList == null) {
            val message = "[getProfile] player id list is null."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidPlayeridList,
                message
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4GetProfile(result, null)
            }
            return
        }
        // This success path does not post to the main looper. The listener runs on whichever
        // thread the network callback uses.
        AuthV4Network.ProfileApi.getPlayer(playerIdList) { result, profileInfoList ->
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4GetProfile(result, profileInfoList)
        }
    }

    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            val message = "[showSignIn] Need AuthV4 setup first"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (isInProgressSign) {
            val message = "[showSignIn] Sign is already in progress"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        val mPlayerInfoSerialize = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        // A session counts as existing if a serialized player info is stored or one is held in
        // memory. Either one blocks a new sign-in with -8.
        if (AuthV4.PlayerInfo.deserialize(mPlayerInfoSerialize) != null || this.playerInfo != null) {
            val message = "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-8, ResultAPI.Code.AuthV4SessionExist, message)
            return onSignInFinish(result, null, fApiName, listener)
        }

        // The flag is raised only after every rejection check has passed, so a rejected call never
        // marks a sign as in progress.
        isInProgressSign = true
        val mGlobalDeviceId = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val jsonPostData = JSONObject().putCI()
        val agreedDataString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        // Blank or unparsable agreement data becomes null and is sent as JSONObject.NULL. The
        // agreement key is therefore always present in the post data.
        val jsonAgreedData = try {
            if(agreedDataString.isNullOrBlank()) null else JSONArray(agreedDataString)
        }
        catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
            null
        }
        try {
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.put(HiveKeys.KEY_did, mGlobalDeviceId)
            jsonPostData.put(HiveKeys.KEY_sdk_version, "4.24.2.0")
            jsonPostData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            jsonPostData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            jsonPostData.put(HiveKeys.KEY_os, Platform.getPlatform())
            jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
            jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            jsonPostData.put(HiveKeys.KEY_agreement, jsonAgreedData ?: JSONObject.NULL)
        } catch (e: Exception) {
            val message = "[showSignIn] invalid post data. $e"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message)
            return onSignInFinish(result, null, fApiName, listener)
        }

        // The post data is passed on as a string. The UI activity receives a fixed snapshot of it,
        // not the mutable JSONObject.
        HiveUiActivity.launch(
            HiveActivity.recentActivity as Context,
            ShowSignInLifecycle(jsonPostData.toString(), fApiName, listener)
        )
    }

    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        // These snapshots fix the signed-in and conflict state for the whole call. Later changes
        // to the fields do not affect the routing below.
        val fPlayerInfo = this.playerInfo
        val fRecentConflictPlayerInfo = this.recentConflictPlayerInfo
        val fRecentCustomAuthKey = this.recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            val message = "[showConflictSelection] Need AuthV4 setup first"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (isInProgressSign) {
            val message = "[showConflictSelection] Sign is already in progress"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (fPlayerInfo == null) {
            val message = "[showConflictSelection] Need sign in first."; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        if (fRecentConflictPlayerInfo == null) {
            val message = "[showConflictSelection] Conflict PlayerInfo is null."; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        // At least one of the two maps is required. A single map is enough, because its id decides
        // whether the view binds or switches.
        if (currentPlayerData == null && conflictPlayerData == null) {
            val message = "[showConflictSelection] currentPlayerData, conflictPlayerData is null."; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        // A non-blank custom auth key means the conflict came from a custom sign-in, so the
        // provider comes from the custom provider map. Only the first value of the chosen map is
        // used. An empty map gives null and is rejected below.
        val conflictProviderInfo = if (fRecentCustomAuthKey.isNullOrBlank()) fRecentConflictPlayerInfo.providerInfoData.values.firstOrNull() else fRecentConflictPlayerInfo.customProviderInfoData.values.firstOrNull()
        if (conflictProviderInfo == null) {
            val message = "[showConflictSelection] Conflict ProviderInfo is null. "; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, message)
            return onSignInFinish(result, null, fApiName, listener)
        }
        // The provider type is captured here so the lifecycle can hand it to the delegate each
        // time the activity restarts.
        val tempPt = conflictProviderInfo.providerType

        isInProgressSign = true
        val mGlobalDeviceId = Property.INSTANCE.getValue(AuthV4Keys.DID)

        val jsonPostData = JSONObject().putCI()
        try {
            var jsonCurrentPlayerData: JSONObject? = null
            var jsonConflictPlayerData: JSONObject? = null
            if (currentPlayerData != null) {
                // A missing or non-Long "player_id" makes this cast throw. The catch below turns
                // that into AuthV4JsonException, so bad input never reaches the UI.
                val tempPlayerId = currentPlayerData["player_id"] as Long
                // Each map is routed by its own "player_id". A match with the signed-in player
                // fills the current slot, a match with the conflict player fills the conflict
                // slot, and any other id is dropped. If both maps carry the same id, the later
                // conflictPlayerData overwrites the earlier one.
                if (fPlayerInfo.playerId == tempPlayerId) jsonCurrentPlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
                else if (fRecentConflictPlayerInfo.playerId == tempPlayerId) jsonConflictPlayerData = Android.mapToJSON(currentPlayerData) as JSONObject
            }
            if (conflictPlayerData != null) {
                val tempPlayerId = conflictPlayerData["player_id"] as Long
                if (fPlayerInfo.playerId == tempPlayerId) jsonCurrentPlayerData = Android.mapToJSON(conflictPlayerData) as JSONObject
                else if (fRecentConflictPlayerInfo.playerId == tempPlayerId) jsonConflictPlayerData = Android.mapToJSON(conflictPlayerData) as JSONObject
            }

            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.put(HiveKeys.KEY_did, mGlobalDeviceId)
            jsonPostData.put(HiveKeys.KEY_sdk_version, "4.24.2.0")
            jsonPostData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            jsonPostData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            jsonPostData.put(HiveKeys.KEY_os, Platform.getPlatform())
            jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
            jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // The view is picked from which slots survived routing: both gives "bs", only current
            // gives "bind", only conflict gives "switch". If neither id matched, it throws into
            // the catch below.
            when {
                jsonCurrentPlayerData != null && jsonConflictPlayerData != null -> jsonPostData.put(HiveKeys.KEY_view_id, "bs")
                jsonCurrentPlayerData != null && jsonConflictPlayerData == null -> jsonPostData.put(HiveKeys.KEY_view_id, "bind")
                jsonCurrentPlayerData == null && jsonConflictPlayerData != null -> jsonPostData.put(HiveKeys.KEY_view_id, "switch")
                else -> throw Exception("currentPlayerData and conflictPlayerData are invalid.")
            }
            // The array order is fixed: the current player comes first, then the conflict player,
            // each only if present.
            val jsonData = JSONArray()
            if (jsonCurrentPlayerData != null) jsonData.put(jsonCurrentPlayerData)
            if (jsonConflictPlayerData != null) jsonData.put(jsonConflictPlayerData)
            jsonPostData.put(HiveKeys.KEY_data, jsonData)
        } catch (e: Exception) {
            if (Configuration.useLog) e.printStackTrace()
            val message = "[selectLogin] invalid post data: $e"; LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, message)
            return onSignInFinish(result, null, fApiName, listener)
        }

        HiveUiActivity.launch(
            HiveActivity.recentActivity as Context,
            ShowConflictSelectionLifecycle(jsonPostData.toString(), tempPt, listener, fApiName)
        )
    }

    override fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showProfile] Need AuthV4 setup first")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showProfile] Need AuthV4 setup first"
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            }
            return
        }
        if (fPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            }
            return
        }
        // Zero and negative ids are rejected. Only positive player ids reach the profile UI.
        if (playerId <= 0) {
            val message = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidParamPlayerID,
                message
            )
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            }
            return
        }

        // 멤버십 인증 시 웹 세션 정보 필요
        val providerInfo = fPlayerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        val memberSessionId = AuthV4ProviderHive.getUserToken()
        // When a HIVE provider is linked but no membership token is held, the session is fetched
        // first and the profile is shown from its callback. Otherwise the profile is shown at
        // once.
        if (providerInfo != null && memberSessionId.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(fPlayerInfo) {
                // recentActivity is read when this callback runs, not when showProfile was called.
                internalShowProfile(
                    fApiName = fApiName,
                    activity = HiveActivity.recentActivity,
                    playerInfo = fPlayerInfo,
                    targetPlayerId = playerId,
                    listener = listener
                )
            }
            return
        }

        internalShowProfile(
            fApiName = fApiName,
            activity = HiveActivity.recentActivity,
            playerInfo = fPlayerInfo,
            targetPlayerId = playerId,
            listener = listener
        )
    }

    //Lifecycles
    private class ShowSignInLifecycle(val jsonPostData: String, val fApiName: String, val listener: AuthV4.AuthV4SignInListener): OnActivityLifecycle.ActivityLifecycleCallback() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            mainLooperHandler.post {
                // Any result that comes back to this callback ends the sign-in as
                // ACTIVITY_RESULT_ERROR. The result is reported on the main thread.
                val result = ResultAPI(SignInError.ACTIVITY_RESULT_ERROR, ResultAPI.Code.AuthV4ActivityResultError, "[Error] onActivityResult in ShowConflictSelection.(Activity 가 null 이거나 이 전 Acitivy 의 사용자가 null 입니다.)")
                onSignInFinish(result, null, fApiName, listener)
            }
        }

        override fun onActivityRestart(activity: Activity) {
            // A new delegate is built on every restart from the stored post data, so a recreated
            // activity shows the same request again.
            val uiDelegate = ShowSignInDelegate(activity, this.jsonPostData, this.fApiName, listener)
            uiDelegate.show(jsonPostData)
        }
    }

    private class ShowConflictSelectionLifecycle(val jsonPostData: String, private val selectProviderType: AuthV4.ProviderType, val listener: AuthV4.AuthV4SignInListener, val fApiName: String): OnActivityLifecycle.ActivityLifecycleCallback() {
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            mainLooperHandler.post {
                val result = ResultAPI(SignInError.ACTIVITY_RESULT_ERROR, ResultAPI.Code.AuthV4ActivityResultError, "[Error] onActivityResult in ShowConflictSelection.(Activity 가 null 이거나 이 전 Acitivy 의 사용자가 null 입니다.)")
                onSignInFinish(result, null, fApiName, listener)
            }
        }

        override fun onActivityRestart(activity: Activity) {
            // The stored post data and provider type are reused on every restart, as in
            // ShowSignInLifecycle.
            val uiDelegate = ShowConflictSelectionDelegate(activity, jsonPostData, selectProviderType, listener, fApiName)
            uiDelegate.show(jsonPostData)
        }
    }

}
