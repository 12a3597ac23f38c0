/*
 * Provides Google sign-in for Auth V4 by delegating to an optionally loaded ProviderGoogleSignIn
 * module. Login first checks that the module and a non-blank server client id are present. It then
 * tries silent sign-in and falls back to interactive sign-in. On success it copies account fields
 * into the inherited provider state and sets isLogIn. Logout calls the module only while isLogIn
 * is true and clears the same fields on success, and every outcome reaches the caller as a
 * ResultAPI through the listener.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import java.io.InputStream
import java.util.Properties

/**
 * Auth V4 Provider Google SignIn
 */
object AuthV4ProviderGoogle : AuthV4ProviderAdapter( AuthV4.ProviderType.GOOGLE ) {

    /**
     * Resolved once, on first access; if the module is absent or has a different type the value is
     * null, and login and logout then report error results instead of throwing.
     */
    private val googleSignIn: ProviderGoogleSignIn? by lazy {
        HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as? ProviderGoogleSignIn
    }

    override fun getAuthSDKVersion(): String {
        return try {
            val props = Properties()
            // If the resource cannot be read or parsed, the catch below is taken instead of
            // returning a version.
            val inputStream: InputStream? = Configuration.getContext().classLoader.getResourceAsStream("play-services-auth.properties")
            inputStream.use { props.load(it) }
            props.getProperty("version")
        } catch (e: Throwable) {
            try {
                // The fallback does not report a version; it only reports whether the
                // GoogleSignInClient class can be loaded.
                Class.forName("com.google.android.gms.auth.api.signin.GoogleSignInClient")
                "imported"
            } catch (e: Throwable) {
                "not imported"
            }
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] login()")

        // This check runs before the key check because isProvisionalKey also returns false when
        // the module is null, which would otherwise hide the more specific CommonLibraryMissing
        // (-13) result.
        if (googleSignIn == null) {
            LoggerImpl.w("[AuthV4GoogleSignIn] login - GoogleSignIn does not exist.")
            listener.onProviderLoginListener( ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "GoogleSignIn does not exist."))
            return
        }

        if (!isProvisionalKey()) {
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
            return
        }

        // Silent sign-in reuses an existing session without UI; only its failure, or a success
        // without an account, leads to the interactive signIn below.
        googleSignIn?.run {
            // Try silentSignIn first
            silentSignIn { isSilentSuccess, silentSignInMessage, googleAccount ->
                if (isSilentSuccess && googleAccount != null) {
                    LoggerImpl.d( "[AuthV4GoogleSignIn] silentSignIn Success.")
                    signInSuccessful(googleAccount, listener)
                }
                else {
                    LoggerImpl.w( "[AuthV4GoogleSignIn]: silentSignIn failed. : $silentSignInMessage\n Try signIn.")

                    signIn{ isSignInSuccess, signInMessage, googleAccount ->
                        if (isSignInSuccess && googleAccount != null) {
                            LoggerImpl.d( "[AuthV4GoogleSignIn] signIn Success.")
                            signInSuccessful( googleAccount, listener )
                        } else {
                            LoggerImpl.w( "[AuthV4GoogleSignIn] signIn failed. : $signInMessage")

                            // Interactive failure passes the module's own message through with
                            // code -8.
                            listener.onProviderLoginListener( ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailLogin, signInMessage) )
                        }
                    }
                }
            }
        } ?: run {
            listener.onProviderLoginListener( ResultAPI(-1, ResultAPI.Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed." ))
        }
    }

    private fun signInSuccessful(googleAccount : ProviderGoogleSignIn.GoogleAccount, listener: ProviderLoginListener) {
        // A null openId is stored as an empty string, while the other fields are copied as they
        // are, nulls included.
        myProviderInfo.providerUserId = googleAccount.openId ?: ""
        userToken = googleAccount.openIdToken
        userName = googleAccount.displayName
        userProfileImage = googleAccount.photoUrl
        myProviderInfo.providerAppId = googleSignIn?.googleAppId

        // isLogIn is set before the listener fires, so a caller reacting to Success already sees
        // the logged-in state that logout depends on.
        isLogIn = true

        listener.onProviderLoginListener(ResultAPI(0, ResultAPI.Code.Success))

        LoggerImpl.d( "[AuthV4GoogleSignIn] signInSuccessful: $myProviderInfo")
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d( "[AuthV4GoogleSignIn] logout()")

        // Without a prior successful login the module is never called, and -6 is returned instead.
        if (isLogIn) {
            googleSignIn?.run {
                signOut { isSuccess, signOutMessage ->
                    if (isSuccess) {
                        LoggerImpl.d("[AuthV4GoogleSignIn] signOut Success.")

                        // Only providerUserId and providerAppId belong to myProviderInfo; the
                        // qualified assignments reset this object's own token, name and image
                        // fields.
                        this@AuthV4ProviderGoogle.myProviderInfo.apply {
                            providerUserId= ""
                            this@AuthV4ProviderGoogle.userToken = null
                            this@AuthV4ProviderGoogle.userName = null
                            this@AuthV4ProviderGoogle.userProfileImage = null
                            providerAppId = null
                        };
                        this@AuthV4ProviderGoogle.isLogIn = false

                        listener.onProviderLogoutListener( ResultAPI(0, ResultAPI.Code.Success) )
                    } else {
                        LoggerImpl.d("[AuthV4GoogleSignIn] signOut failed.")
                        listener.onProviderLogoutListener( ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4GoogleResponseFailLogout,
                            signOutMessage
                        ) )
                    }
                }
            }
                ?: run {
                    listener.onProviderLogoutListener(ResultAPI(-1, ResultAPI.Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed."))
                }
        } else {
            listener.onProviderLogoutListener( ResultAPI(-6, ResultAPI.Code.AuthV4GoogleNeedSignIn, "Failed Sign-Out. Need Google Sign-In first."));
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // The flag does not change behaviour here, because both overloads run the same sign-out.
        logout(logoutListener)
    }

    override fun isProvisionalKey(): Boolean {
        // Examples: a null module or a null id gives false, and so does "  ", because it is blank.
        return (googleSignIn?.googleServerClientId?.isNotBlank() ?: false)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val logMsg = "[AuthV4GoogleSignIn] getFriends() - Google is not supported provider."
        LoggerImpl.w(logMsg)
        // The result is posted to the main thread rather than delivered during the call, with a
        // null friends list.
        mainThreadHandler.post {
            listener.onProviderFriendsListener( ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, logMsg), null )
        }
    }

}
