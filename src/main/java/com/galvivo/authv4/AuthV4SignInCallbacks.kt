package com.galvivo.authv4

import com.galvivo.AuthV4
import android.content.DialogInterface
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.provision.GetMaintenance

/**
 * The answers of the sign-in, sign-out and provider steps of AuthV4Impl: each one hands its result
 * on to the next step or to the finish that answers the game.
 */

/** A guest sign-in (a player for this device) has answered. */
internal class GuestSignInCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : (ResultAPI, SignIn?, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(result: ResultAPI, signIn: SignIn?, playerInfo: AuthV4.PlayerInfo?) {
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}

/** The saved player's sign-in has answered; the saved player carries the refreshed providers. */
internal class PlayerSignInCallback(
    private val savedPlayer: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : (ResultAPI, SignInPlayer?, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(result: ResultAPI, signInPlayer: SignInPlayer?, playerInfo: AuthV4.PlayerInfo?) {
        AuthV4Impl.onSignInFinish(result, playerInfo ?: savedPlayer, fApiName, listener)
    }
}

/** A sign-in with a provider's account has answered; the provider's profile goes up with it. */
internal class IdpSignInCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val provider: AuthV4ProviderAdapter,
) : (ResultAPI, SignInIdp?, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(result: ResultAPI, signInIdp: SignInIdp?, playerInfo: AuthV4.PlayerInfo?) {
        if (result.isSuccess && playerInfo != null) {
            AuthV4Impl.uploadProfile(playerInfo, provider) { uploadResult ->
                if (uploadResult.isFailure) LoggerImpl.w(AuthV4.TAG, "[IdpSignIn] profile upload: $uploadResult")
                AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
            }
        } else {
            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }
}

/** A sign-in with the game's own auth key has answered. */
internal class CustomIdpSignInCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : (ResultAPI, CustomAuthSignInIdp?, AuthV4.PlayerInfo?, String?) -> Unit {
    override fun invoke(result: ResultAPI, signIn: CustomAuthSignInIdp?, playerInfo: AuthV4.PlayerInfo?, loginToken: String?) {
        AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
    }
}

/** The player signed in with the provider: the server is asked whether that account has a player. */
internal class ProviderSignInCallback(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
    private val providerType: AuthV4.ProviderType,
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLogin(result: ResultAPI) {
        if (result.isFailure) {
            LoggerImpl.w(AuthV4.TAG, "[SignInProvider] $providerType login failed: $result")
            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
            return
        }
        AuthV4Impl.processGamerId(provider, fApiName, listener)
    }
}

/**
 * Whether the provider's account has a player: the sign-in asks for that player (the account's
 * user id), or for a new one.
 */
internal class GamerIdProviderCallback(
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : (ResultAPI, Boolean?, String?, String?) -> Unit {
    override fun invoke(result: ResultAPI, isGamerId: Boolean?, userId: String?, idpCode: String?) {
        if (result.isFailure) {
            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
            return
        }
        provider.userCode = idpCode ?: provider.userCode
        AuthV4Impl.internalSignInProvider(provider, if (isGamerId == true) userId.orEmpty() else "", fApiName, listener)
    }
}

/** The same for a sign-in with the game's own auth key. */
internal class GamerIdKeyCallback(
    private val authKey: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : (ResultAPI, Boolean?, String?, String?) -> Unit {
    override fun invoke(result: ResultAPI, isGamerId: Boolean?, userId: String?, idpCode: String?) {
        if (result.isFailure) {
            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
            return
        }
        AuthV4Impl.internalCustomSignInProvider(authKey, if (isGamerId == true) userId.orEmpty() else "", fApiName, listener)
    }
}

/** Signing out of the providers is done: the sign-out is. */
internal class SignOutProviderLogoutCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignOutListener?,
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onSignOutFinish(ResultAPI(), fApiName, listener)
    }
}

/** The server deleted the player (or did not): a deleted player is signed out on the device too. */
internal class PlayerDeleteCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignOutListener?,
) : (ResultAPI, com.galvivo.protocol.authv4.PlayerDelete?) -> Unit {
    override fun invoke(result: ResultAPI, playerDelete: com.galvivo.protocol.authv4.PlayerDelete?) {
        if (result.isFailure) {
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onSignOutFinish(result, fApiName, listener)
            return
        }
        AuthV4Impl.setPlayerInfo(null)
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, "")
        Property.INSTANCE.writeProperties()
        AuthV4ProviderAdapter.allLogout(SignOutProviderLogoutCallback(fApiName, listener))
    }
}

/** The player signed in with the provider to connect it: the server links the account. */
internal class ConnectProviderLoginCallback(
    private val providerType: AuthV4.ProviderType,
    private val player: AuthV4.PlayerInfo,
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener,
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLogin(result: ResultAPI) {
        if (result.isFailure) {
            LoggerImpl.w(AuthV4.TAG, "[connect] $providerType login failed: $result")
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onConnectFinish(result, null, fApiName, listener)
            return
        }
        AuthV4Impl.internalConnect(player, provider, fApiName, listener)
    }
}

/** The player signed in with the provider to see which account the device has there. */
internal class CheckProviderLoginListener(
    private val provider: AuthV4ProviderAdapter,
    private val apiName: String,
    private val listener: AuthV4.AuthV4CheckProviderListener?,
) : AuthV4ProviderAdapter.ProviderLoginListener {
    override fun onProviderLogin(result: ResultAPI) {
        AuthV4Impl.onCheckProviderFinish(result, if (result.isSuccess) provider.myProviderInfo else null, apiName, listener)
    }
}

/**
 * The maintenance notices have come: with isShow they are shown one after another first; the game
 * then gets them.
 */
internal class CheckMaintenanceCallback(
    private val isShow: Boolean,
    private val apiName: String,
    private val listener: AuthV4.AuthV4MaintenanceListener,
) : (ResultAPI, GetMaintenance?, ArrayList<AuthV4.AuthV4MaintenanceInfo>?) -> Unit {
    override fun invoke(result: ResultAPI, getMaintenance: GetMaintenance?, maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) {
        val list = maintenanceInfoList ?: ArrayList()
        val answer = {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener.onAuthV4Maintenance(result, list)
        }
        if (!isShow || result.isFailure || list.isEmpty()) {
            AuthV4Impl.mainLooperHandler.post { answer() }
            return
        }
        AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(0, list, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) = answer()
            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) = answer()
        }))
    }
}

/** The reCAPTCHA module answered: its token goes with the guest sign-in. */
internal class SignInRecaptchaCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : (ResultAPI, String?) -> Unit {
    override fun invoke(result: ResultAPI, token: String?) {
        if (result.isFailure || token.isNullOrBlank()) {
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onSignInFinish(result, null, fApiName, listener)
            return
        }
        AuthV4Impl.internalSignInGuest(fApiName, token, listener)
    }
}
