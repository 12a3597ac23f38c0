/*
 * Push providers extend this to share token registration. Lifecycle hooks route into
 * registerToken, which sends the token through PushNetwork.tokens and records in
 * isRequireSendToken whether a resend is needed. initialize supplies the cached account for the
 * first registration. Login and logout clear that account. onStart retries while the flag is set.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.galvivo.Push
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.push.TokenReg as Tokens
import com.galvivo.standalone.HiveLifecycle

abstract class BaseRemotePush protected constructor(val context: Context, val remotePushType: PushImpl.RemotePushType) {

    var packageName: String? = null

    private var cachedAccount: HiveLifecycle.HiveAccount? = null
    var isInitializedPush = false
    var isRequireSendToken = false   //Push Token register flag
    var isEnablePush = true
    var baseRemotePushContext: Context = context

    open fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {

        this.cachedAccount = cachedAccount
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onResume(activity: Activity) {
    }

    open fun onLogin() {
        // After an account change, the token is registered with a null account instead of the
        // cached one.
        cachedAccount = null
        this.registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        this.registerToken(null, "logout")
    }

    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        LoggerImpl.dL(Push.TAG, """
            [PushImpl::registerToken]
            remotePush     : $remotePush
            remotePushType : $remotePushType
            logMessage     : $logMessage
            
        """.trimIndent()
        )
        val CALL_METHOD_NAME = LoggerImpl.getCallMethodName(2) //CALL_METHOD_NAME를 2단계 위에서 가져와 API 호출 로그(CALL)와 콜백 로그(CALLBACK)가 같이 추적 되도록 한다. (ex> tokens개 tokensCallback개)

        // The under-13 age gate returns before any network call and leaves isRequireSendToken
        // unchanged.
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.")
            return
        }

        // A false return from tokens leaves the flag set. The callback sets it from the server
        // result, so a failed reply is retried on the next onStart.
        isRequireSendToken = !PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) { tokens: Tokens ->
            this@BaseRemotePush.isRequireSendToken = !tokens.response.isSuccess
            LoggerImpl.apiCallbackLog(Push.TAG, CALL_METHOD_NAME, tokens.response.result.toString())
        }
    }

    open fun onStart(activity: Activity) {

        // Registration is repeated only while the last attempt is unsent or failed.
        if (!isRequireSendToken)
            return

        registerToken(null, "resume")
    }

    open fun onPause(activity: Activity) {}

    open fun onNewIntent(activity: Activity, intent: Intent?) {}

    open fun onStop(activity: Activity) {
    }

    open fun onDestroy() {
    }

    /**
     * Returns false when Class.forName throws for the named class.
     */
    protected fun checkForAvailability(className: String): Boolean {
        val TAG = "checkIfServiceAvailable"
        return try {
            Log.d("Hive/Push", "$TAG of <$className>")
            Class.forName(className)
            Log.d("Hive/Push", "$TAG true : $className")
            true
        }
        catch (ignored: Exception) {
            Log.d("Hive/Push", "$TAG return false")
            Log.d("Hive/Push", "$TAG false : $className")
            false
        }
    }
}
