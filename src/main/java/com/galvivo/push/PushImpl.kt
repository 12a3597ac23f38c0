package com.galvivo.push

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Build
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.push.AgreeV1Get
import com.galvivo.protocol.push.AgreeV1Set
import com.galvivo.push.local.LocalMessaging
import com.galvivo.standalone.HiveLifecycle

/**
 * The push settings of the game and the player: whether pushes show while the game runs (kept on
 * the device), whether the player takes notice and night pushes (kept by the server), and the
 * local pushes the game schedules.
 */
object PushImpl {
    private const val KEY_FOREGROUND_LOCAL = "push.foreground_local"
    private const val KEY_FOREGROUND_REMOTE = "push.foreground_remote"
    private const val REQUEST_CODE_PERMISSION = 0x5053

    /** Whether the game is on screen (resumed). */
    private var isGameRunning = false

    /** Whether a push (local or remote) is shown now: always while the game is away, else as the game set. */
    fun showsNow(isLocal: Boolean): Boolean =
        !isGameRunning || Property.INSTANCE.getValue(if (isLocal) KEY_FOREGROUND_LOCAL else KEY_FOREGROUND_REMOTE) == "true"

    fun getForegroundPush(listener: Push.PushSettingListener) {
        val setting = Push.PushSetting().apply {
            isLocalPushEnabledWhileRunning = Property.INSTANCE.getValue(KEY_FOREGROUND_LOCAL) == "true"
            isRemotePushEnabledWhileRunning = Property.INSTANCE.getValue(KEY_FOREGROUND_REMOTE) == "true"
        }
        listener.onPushSetting(ResultAPI(), setting)
    }

    fun setForegroundPush(pushSetting: Push.PushSetting, listener: Push.PushSettingListener) {
        Property.INSTANCE.setValue(KEY_FOREGROUND_LOCAL, pushSetting.isLocalPushEnabledWhileRunning.toString())
        Property.INSTANCE.setValue(KEY_FOREGROUND_REMOTE, pushSetting.isRemotePushEnabledWhileRunning.toString())
        Property.INSTANCE.writeProperties()
        listener.onPushSetting(ResultAPI(), pushSetting)
    }

    /** The player's notice and night push agreement, as the server keeps it. */
    fun getRemotePush(listener: Push.RemotePushListener) {
        Protocol { AgreeV1Get() }
            .setParam(HiveKeys.KEY_appid, Configuration.appId)
            .setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            .setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            .request { request ->
                val response = request.response
                if (response.isSuccess) {
                    listener.onPushToken(ResultAPI(), Push.RemotePush(response.adPush, response.nightPush))
                } else {
                    listener.onPushToken(ResultAPI(-8, ResultAPI.Code.AuthV4ServerResponseError, response.error), Push.RemotePush())
                }
            }
    }

    fun setRemotePush(remotePush: Push.RemotePush?, listener: Push.RemotePushListener) {
        if (remotePush == null) {
            listener.onPushToken(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, "remotePush is null"), Push.RemotePush())
            return
        }
        sendAgreement(remotePush) { result -> listener.onPushToken(result, remotePush) }
    }

    /**
     * The push options the player chose with the terms (isNewAgreement: agreed just now, else read
     * from an earlier agreement) become the server's.
     */
    fun onAgreement(isNewAgreement: Boolean, remotePush: Push.RemotePush) {
        sendAgreement(remotePush) { result -> LoggerImpl.d(Push.TAG, "[PushImpl] agreement ($isNewAgreement) sent: $result") }
    }

    private fun sendAgreement(remotePush: Push.RemotePush, callback: (ResultAPI) -> Unit) {
        Protocol { AgreeV1Set() }
            .setParam(HiveKeys.KEY_appid, Configuration.appId)
            .setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            .setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
            .setParam(HiveKeys.KEY_ad_push, if (remotePush.isAgreeNotice) 1 else 0)
            .setParam(HiveKeys.KEY_night_push, if (remotePush.isAgreeNight) 1 else 0)
            .request { request ->
                val response = request.response
                callback(if (response.isSuccess) ResultAPI() else ResultAPI(-8, ResultAPI.Code.AuthV4ServerResponseError, response.error))
            }
    }

    fun registerLocalPush(localPush: Push.LocalPush, listener: Push.LocalPushListener) {
        LocalMessaging.registerLocalpush(localPush)
        listener.onRegisterLocalPush(ResultAPI(), localPush)
    }

    fun unregisterLocalPush(noticeID: Int) = LocalMessaging.unRegisterLocalpush(noticeID)

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int?>?) =
        LocalMessaging.unregisterLocalPushes(noticeIDs?.filterNotNull()?.let { ArrayList(it) })

    fun unregisterAllLocalPush() = LocalMessaging.unRegisterAllLocalPush()

    /** Asks the player to let the game show notifications (Android 13 and later). */
    fun requestPushPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !HiveActivity.isActivityInitialized()) return
        HiveActivity.recentActivity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_PERMISSION)
    }

    /** The kinds of remote push a push module brings. */
    enum class RemotePushType { FCM }

    private val remotePushes = ArrayList<BaseRemotePush>()

    /** A remote push module (FCM) registers itself here when the app starts. */
    fun addRemotePushInstance(remotePush: BaseRemotePush) {
        remotePushes.add(remotePush)
    }

    fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) = remotePushes.forEach { it.initialize(cachedAccount) }

    fun onLogin() = remotePushes.forEach { it.onLogin() }

    fun onLogout() = remotePushes.forEach { it.onLogout() }

    fun onCreate(activity: Activity, savedInstanceState: Bundle?) = remotePushes.forEach { it.onCreate(activity, savedInstanceState) }

    fun onNewIntent(activity: Activity, intent: Intent?) = remotePushes.forEach { it.onNewIntent(activity, intent) }

    fun onStart(activity: Activity) = remotePushes.forEach { it.onStart(activity) }

    fun onResume(activity: Activity) {
        isGameRunning = true
        remotePushes.forEach { it.onResume(activity) }
    }

    fun onPause(activity: Activity) {
        isGameRunning = false
        remotePushes.forEach { it.onPause(activity) }
    }

    fun onStop(activity: Activity) = remotePushes.forEach { it.onStop(activity) }

    fun onDestroy(activity: Activity) = remotePushes.forEach { it.onDestroy() }
}
