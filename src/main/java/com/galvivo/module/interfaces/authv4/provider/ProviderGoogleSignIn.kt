package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.HiveModule

/** The module that signs the player in with a Google account (Google Sign-In). */
interface ProviderGoogleSignIn : HiveModule {
    /** The Google (Play) app id from hive_config's google provider. */
    val googleAppId: String

    /** The server client id the sign-in asks an id token for; "" when none is configured. */
    val googleServerClientId: String

    fun setRequestEmail(requestEmail: Boolean)

    fun setRequestServerAuthCode(requestServerAuthCode: Boolean)

    /** The account the device is signed in with, or null. */
    fun getCurrentAccount(): GoogleAccount?

    /** Signs in without showing anything; the listener gets success, a message and the account. */
    fun silentSignIn(listener: (Boolean, String?, GoogleAccount?) -> Unit)

    /** Signs in with Google's account picker. */
    fun signIn(listener: (Boolean, String?, GoogleAccount?) -> Unit)

    fun signOut(listener: (Boolean, String?) -> Unit)

    interface GoogleAccount {
        val openId: String?
        val openIdToken: String?
        val displayName: String?
        val photoUrl: String?
        val email: String?
        val serverAuthCode: String?
    }
}
