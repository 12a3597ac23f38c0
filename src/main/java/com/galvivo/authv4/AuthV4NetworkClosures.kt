/*
 * Callback objects that receive a finished protocol request, turn its response into a ResultAPI
 * through AuthV4Network.toResultAPI, and pass both to the caller together with any derived value.
 * The playerOf helper builds the PlayerInfo used for conflict players and for the selected player.
 * Conflict players are also stored through AuthV4Impl.setRecentConflictPlayerInfo before the
 * callback runs. The Connect closure differs from the others: it is a suspend function that builds
 * and sends its own request. The blacklist closure shows a MaintenanceDialog in a launched
 * activity instead of parsing an answer.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.Blacklist
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.GetPolicy
import com.galvivo.protocol.authv4.IsGamerId
import com.galvivo.protocol.authv4.PlayerDelete
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The answers of AuthV4Network's requests, turned into results and players for its callers.
 */

/** A player of an answer's data: its id, the token from the Authorization header, and its provider. */
private fun playerOf(data: JSONObject?, token: String?): AuthV4.PlayerInfo? {
    // An answer without player_id yields null, and the callers then report no player.
    if (data == null || !data.has("player_id")) return null
    return AuthV4.PlayerInfo().apply {
        playerId = data.getLong("player_id")
        // Conflict callers pass a null token, so a conflict player always has an empty
        // playerToken.
        playerToken = token ?: ""
        // The did comes from the stored property, not from the answer.
        did = Property.INSTANCE.getValue(AuthV4Keys.DID) ?: ""
        val idpId = data.optString("idp_id")
        val idpUserId = data.optString("idp_user_id")
        // Both ids must be non-blank; otherwise the player gets no provider entry at all.
        if (idpId.isNotBlank() && idpUserId.isNotBlank()) {
            // A known provider id is keyed by its ProviderType; an unknown one goes into
            // customProviderInfoData under the raw idp_id string.
            when (val type = AuthV4.ProviderType.getProviderType(idpId)) {
                null -> customProviderInfoData[idpId] = AuthV4.ProviderInfo(idpId, idpUserId)
                else -> providerInfoData[type] = AuthV4.ProviderInfo(type, idpUserId)
            }
        }
    }
}

internal class AuthV4NetworkBlacklistClosure(
    private val callback: (ResultAPI, Blacklist?, AuthV4.AuthV4MaintenanceInfo?) -> Unit
) : (Blacklist) -> Unit {
    override fun invoke(it: Blacklist) {
        // getBlacklistData is called in AuthV4Network's scope, and the maintenance info it returns
        // may be null.
        val info = with(AuthV4Network) { it.response.getBlacklistData() }
        callback(AuthV4Network.toResultAPI(it.response), it, info)
    }
}

/**
 * Connects the provider's account to the player; when the account already has another player,
 * the answer (AuthV4ConflictPlayer) carries that player.
 */
internal class AuthV4NetworkConnectClosure(
    private val provider: AuthV4ProviderAdapter,
    private val playerInfo: AuthV4.PlayerInfo,
    private val callback: (ResultAPI, Connect?, AuthV4.PlayerInfo?) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val protocol = Protocol { Connect() }
            .setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            .setParam(HiveKeys.KEY_idp_id, provider.idpType.value)
            .setParam(HiveKeys.KEY_idp_user_id, provider.userId)
            .setParam(HiveKeys.KEY_idp_token, provider.userToken)
            .setParam(HiveKeys.KEY_idp_appid, provider.idpAppId)
            .setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken)
        // The request is awaited inside this suspend invoke, so the callback runs in the caller's
        // coroutine.
        val connect = protocol.request()
        val result = AuthV4Network.toResultAPI(connect.response)
        if (result.isSuccess) {
            // On success, the caller's playerInfo is updated in place with the connected provider,
            // including its app id.
            playerInfo.providerInfoData[provider.idpType] = AuthV4.ProviderInfo(provider.idpType, provider.userId, provider.idpAppId)
            callback(result, connect, null)
            return
        }
        // Only the AuthV4ConflictPlayer code is parsed for a player; any other failure gives a
        // null conflict.
        val conflict = if (result.code == ResultAPI.Code.AuthV4ConflictPlayer) playerOf(connect.response.getData(), null) else null
        if (conflict != null) {
            // The conflict player is given the disputed provider entry, so it shows the account
            // both players claim.
            conflict.providerInfoData[provider.idpType] = AuthV4.ProviderInfo(provider.idpType, provider.userId, provider.idpAppId)
            AuthV4Impl.setRecentConflictPlayerInfo(conflict)
        }
        callback(result, connect, conflict)
    }
}

internal class AuthV4NetworkCustomAuthConnectClosure(
    private val callback: (ResultAPI, CustomAuthConnect?, AuthV4.PlayerInfo?, String?) -> Unit
) : (CustomAuthConnect) -> Unit {
    override fun invoke(it: CustomAuthConnect) {
        val result = AuthV4Network.toResultAPI(it.response)
        // Unlike Connect, no provider entry is added to the conflict player here.
        val conflict = if (result.code == ResultAPI.Code.AuthV4ConflictPlayer) playerOf(it.response.getData(), null) else null
        conflict?.let { player -> AuthV4Impl.setRecentConflictPlayerInfo(player) }
        // The Authorization header is passed on both success and failure, and it may be null.
        callback(result, it, conflict, it.response.header["Authorization"])
    }
}

/** The players of the given provider accounts: provider user id to player id. */
internal class AuthV4NetworkGetIdpUidClosure(
    private val callback: (ResultAPI, GetIdpUid?, HashMap<String, Long>?) -> Unit
) : (GetIdpUid) -> Unit {
    override fun invoke(it: GetIdpUid) {
        val result = AuthV4Network.toResultAPI(it.response)
        // A failed answer gives a null map, not an empty one.
        val players = if (result.isSuccess) HashMap<String, Long>().apply {
            val data = it.response.data
            // When data is null, the loop runs zero times, so a successful answer gives an empty
            // map.
            for (i in 0 until (data?.length() ?: 0)) {
                // Entries that are not objects are skipped. A repeated idp_user_id keeps the last
                // player, and a missing player_id becomes 0.
                val item = data!!.optJSONObject(i) ?: continue
                put(item.optString("idp_user_id"), item.optLong("player_id"))
            }
        } else null
        callback(result, it, players)
    }
}

internal class AuthV4NetworkGetPolicyClosure(private val callback: (ResultAPI, GetPolicy?) -> Unit) : (GetPolicy) -> Unit {
    override fun invoke(it: GetPolicy) = callback(AuthV4Network.toResultAPI(it.response), it)
}

/**
 * Whether the provider's account belongs to a player who signs in through the gamer-id page: the
 * answer names that page (url) and signs the request for it (signature).
 */
internal class AuthV4NetworkIsGamerIdClosure(
    private val callback: (ResultAPI, Boolean?, String?, String?) -> Unit
) : (IsGamerId) -> Unit {
    override fun invoke(it: IsGamerId) {
        val result = AuthV4Network.toResultAPI(it.response)
        // On failure, all three values are null, not false.
        if (result.isFailure) {
            callback(result, null, null, null)
            return
        }
        val response = it.response
        // The Boolean is true exactly when the answer's url is non-blank.
        callback(result, response.url.isNotBlank(), response.data?.optString("idp_user_id"), response.signature)
    }
}

internal class AuthV4NetworkPlayerDeleteClosure(private val callback: (ResultAPI, PlayerDelete?) -> Unit) : (PlayerDelete) -> Unit {
    override fun invoke(it: PlayerDelete) = callback(AuthV4Network.toResultAPI(it.response), it)
}

/** The player chose one side of a conflict: the answer is the player to go on with. */
internal class AuthV4NetworkSelectIdpClosure(
    private val callback: (ResultAPI, SelectIdp?, AuthV4.PlayerInfo?) -> Unit,
    private val playerInfo: AuthV4.PlayerInfo,
) : (SelectIdp) -> Unit {
    override fun invoke(it: SelectIdp) {
        val result = AuthV4Network.toResultAPI(it.response)
        // On success with no player_id in the data, the passed playerInfo is returned; on failure,
        // the result is null.
        val selected = if (result.isSuccess) playerOf(it.response.data, it.response.header["Authorization"]) ?: playerInfo else null
        callback(result, it, selected)
    }
}

/** Shows the blacklist notice in its own activity; the listener hears when it is closed. */
internal class AuthV4NetworkShowBlacklistDialogClosure(
    private val dialogModel: MaintenanceDialog.MaintenanceModel,
    private val maintenanceInfo: AuthV4.AuthV4MaintenanceInfo,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val resultApi: ResultAPI,
) : OnActivityLifecycle() {
    private lateinit var dialog: MaintenanceDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        dialog = MaintenanceDialog(activity, dialogModel, object : MaintenanceDialog.OnDismissListener {
            // Both close paths end the same way; the button's action is not passed on.
            override fun onDismiss(dialog: DialogInterface) = finish(activity)

            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) =
                finish(activity)
        })
        dialog.show()
    }

    /**
     * Keeps the countdown text laid out after a rotation.
     */
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) = dialog.onConfigurationChanged(activity, newConfig)

    private fun finish(activity: Activity) {
        activity.finish()
        LoggerImpl.d(AuthV4.TAG, "[blacklist] notice closed")
        // The listener always gets the stored resultApi and a one-item list, whatever button
        // closed the notice.
        listener.onAuthV4Maintenance(resultApi, arrayListOf(maintenanceInfo))
    }
}
