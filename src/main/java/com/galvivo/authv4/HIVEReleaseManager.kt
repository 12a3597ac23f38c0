package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property

/** Ends or renews the signed-in session when a page asks for it (a deactivated account, a confirmed adult). */
internal object HIVEReleaseManager {
    /** Signs the player out; without [isProviderLogout] only the device's session goes, the providers stay signed in. */
    fun onSignOut(listener: AuthV4.AuthV4SignOutListener, isProviderLogout: Boolean) {
        if (isProviderLogout) {
            AuthV4Impl.signOut(listener)
            return
        }
        AuthV4Impl.setPlayerInfo(null)
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()
        AuthV4Impl.mainLooperHandler.post { listener.onAuthV4SignOut(ResultAPI()) }
    }

    /** Signs the saved player in again, so the session carries what the page changed. */
    fun onSignIn(playerInfo: AuthV4.PlayerInfo?, listener: AuthV4.AuthV4SignInListener) {
        if (playerInfo == null) {
            AuthV4Impl.mainLooperHandler.post { listener.onAuthV4SignIn(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "Need sign in first."), null) }
            return
        }
        AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, listener)
    }
}
