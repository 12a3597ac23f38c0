/*
 * Signs the player in to the membership account through a web page shown in a HiveUiActivity. When
 * the page finishes, onLoginPageFinished reads the last address and fills myProviderInfo,
 * userToken, membershipSession and isLogIn. logout clears those same fields at once.
 * getMembershipSessionFromPlayerInfo refreshes both sessions from the server for an existing
 * player.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.membership.GetSession
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * The platform's own membership account: the player signs in on the membership page, which ends
 * on hive://membership with the member's id and session.
 */
object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {
    private const val SCHEME = "hive"
    private const val HOST = "membership"

    /** The membership web session (the member's own pages, inquiries) of the signed-in player. */
    var membershipSession: String? = null

    override fun getAuthSDKVersion(): String = Configuration.sdkVersion

    override fun login(listener: ProviderLoginListener) {
        // The web view lives in its own HiveUiActivity; on both paths that activity is finished
        // before the listener is called.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                AuthV4WebView(
                    activity, UrlManager.Membership.login, JSONObject().putCI().toString(), SCHEME, HOST,
                    AuthV4WebView.CloseButtonType.TYPE_NORMAL,
                    object : AuthV4WebView.AuthV4WebViewListener {
                        override fun onWebViewFinish(scheme: String?) {
                            activity.finish()
                            listener.onProviderLoginListener(onLoginPageFinished(scheme))
                        }

                        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                            activity.finish()
                            listener.onProviderLoginListener(ResultAPI(-5, ResultAPI.Code.AuthV4WebviewError, "$errorCode $description"))
                        }
                    }
                ).show()
            }
        })
    }

    /** What the page's last address says: the member, or that the player closed the page. */
    internal fun onLoginPageFinished(scheme: String?): ResultAPI {
        val uri = scheme?.let { Uri.parse(it) }
        val uid = uri?.getQueryParameter("uid")
        if (uid.isNullOrBlank()) return ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "membership sign-in closed")
        myProviderInfo.providerUserId = uid
        userToken = uri.getQueryParameter("session")
        membershipSession = userToken
        isLogIn = true
        return ResultAPI()
    }

    /**
     * Never fails and answers on the calling thread; it clears exactly the fields
     * onLoginPageFinished sets.
     */
    override fun logout(listener: ProviderLogoutListener) {
        myProviderInfo.providerUserId = ""
        userToken = null
        membershipSession = null
        isLogIn = false
        listener.onProviderLogoutListener(ResultAPI())
    }

    /** Fetches the membership session of a signed-in player, then calls back (also on failure). */
    fun getMembershipSessionFromPlayerInfo(playerInfo: AuthV4.PlayerInfo?, callback: () -> Unit) {
        // Without a player, nothing is requested and the callback runs at once.
        if (playerInfo == null) {
            callback()
            return
        }
        Protocol { GetSession() }
            .setParam(HiveKeys.KEY_appid, Configuration.appId)
            .setParam(HiveKeys.KEY_did, Property.INSTANCE.getValue(AuthV4Keys.DID))
            .setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            .setParam(HiveKeys.KEY_player_token, playerInfo.playerToken)
            .request { request ->
                val response = request.response
                // On success both sessions are replaced; on failure the old values stay and only a
                // warning is logged. The callback runs either way, so the caller always goes on.
                if (response.isSuccess) {
                    membershipSession = response.memberSession
                    userToken = response.hiveSession
                } else {
                    LoggerImpl.w("[AuthV4ProviderHive] membership session: ${response.resultMsg}")
                }
                callback()
            }
    }
}
