/*
 * Builds a dialog listing AuthV4Impl.getIdpList() without AUTO; a tap closes the host activity and
 * restarts the sign-in through AuthV4Impl.signIn with the picked provider, while cancelling
 * finishes with -6 AuthV4CancelDialog and no player.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * The sign-in choice: the providers the game offers (from setup), then the chosen one's sign-in.
 * Closing the choice ends the sign-in as canceled.
 */
internal class ShowSignInDelegate(
    private val activity: Activity,
    private val jsonPostData: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) {
    fun show(jsonPostData: String) {
        LoggerImpl.dL(AuthV4.TAG, "[showSignIn] $jsonPostData")
        // The dialog's items come from this same list, so the tapped index `which` maps straight
        // back to its provider.
        val providers = AuthV4Impl.getIdpList().filter { it != AuthV4.ProviderType.AUTO }
        AlertDialog.Builder(activity)
            .setItems(providers.map { it.value }.toTypedArray()) { _, which ->
                activity.finish()
                // The flag is cleared before handing over, so signIn starts its own sign-in with
                // it down.
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.signIn(providers[which], listener)
            }
            .setOnCancelListener {
                activity.finish()
                AuthV4Impl.isInProgressSign = false
                // Cancelling reports no player to the game's listener.
                AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "[showSignIn] canceled"), null, fApiName, listener)
            }
            .show()
    }
}
