/*
 * Provides the base class for sign-in providers and a registry of them. Each subclass implements
 * login and logout and keeps what the provider returned in the shared fields below. getInstance
 * creates at most one adapter per provider type and caches it in an insertion-ordered map. The
 * companion sends the activity's lifecycle calls to every cached adapter, and allLogout counts
 * down the logouts of the providers that are signed in. The default getFriends and getProfile
 * always answer later, on the main thread.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Module
import com.galvivo.logger.LoggerImpl

/**
 * A sign-in provider (HIVE membership, Google, ...): signs the player in with the provider and
 * holds what the provider said of the player (user id, token, name, picture) for the server.
 */
abstract class AuthV4ProviderAdapter(val idpType: AuthV4.ProviderType) {
    /**
     * onProviderLoginListener passes its call on to onProviderLogin, so a lambda only has to
     * implement onProviderLogin; the code in this document always calls onProviderLoginListener.
     */
    fun interface ProviderLoginListener {
        fun onProviderLogin(result: ResultAPI)

        /** The name the providers answer through. */
        fun onProviderLoginListener(result: ResultAPI) = onProviderLogin(result)
    }

    fun interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    fun interface ProviderFriendsListener {
        /** The provider's ids of the player's friends. */
        fun onProviderFriendsListener(result: ResultAPI, friendUserIds: List<String>?)
    }

    fun interface ProviderProfileListener {
        fun onProviderProfileListener(result: ResultAPI, profileName: String?, profileImageUrl: String?)
    }

    /**
     * Starts with an empty user id and a null app id; userId and idpAppId read from it, and a
     * subclass writes providerUserId when the player signs in, as the Hive provider does.
     */
    val myProviderInfo = AuthV4.ProviderInfo(idpType, "", null)

    val userId: String
        get() = myProviderInfo.providerUserId

    val idpAppId: String?
        get() = myProviderInfo.providerAppId

    var userToken: String? = null
    var userCode: String? = null
    var userName: String? = null
    var userProfileImage: String? = null
    var idpGetEmailState = false
    /**
     * allLogout and the default getProfile both read this flag; a subclass that never sets it back
     * to false gets logged out again by every allLogout.
     */
    var isLogIn = false

    /**
     * Bound to the main looper, so the default getFriends and getProfile answer after the call
     * returns, never inside it.
     */
    protected val mainThreadHandler = Handler(Looper.getMainLooper())

    abstract fun getAuthSDKVersion(): String

    abstract fun login(listener: ProviderLoginListener)

    abstract fun logout(listener: ProviderLogoutListener)

    /**
     * By default bRemoveProviderAlso is ignored and this is a plain logout.
     */
    open fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) = logout(logoutListener)

    /** Whether the keys the provider needs (from hive_config or the game) are there. */
    open fun isProvisionalKey(): Boolean = true

    /**
     * Always fails with -2 and a null friend list unless a subclass overrides it.
     */
    open fun getFriends(listener: ProviderFriendsListener) {
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "$idpType does not give friends."), null
            )
        }
    }

    /** The player's name and picture as the provider has them. */
    open fun getProfile(listener: ProviderProfileListener) {
        mainThreadHandler.post {
            // isLogIn is read when the posted block runs, not when getProfile was called.
            if (isLogIn) listener.onProviderProfileListener(ResultAPI(), userName, userProfileImage)
            else listener.onProviderProfileListener(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "$idpType is not signed in."), null, null)
        }
    }

    /**
     * These hooks do nothing by default; they are reached only through the companion's each, so
     * only adapters already in instances get them.
     */
    protected open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    protected open fun onStart() {}
    protected open fun onResume(activity: Activity) {}
    protected open fun onStop() {}
    protected open fun onSaveInstanceState(outState: Bundle) {}
    protected open fun onNewIntent(intent: Intent?) {}
    protected open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    protected open fun onDestroy() {}

    companion object {
        /** The providers handed out so far, which get the activity's lifecycle. */
        private val instances = LinkedHashMap<AuthV4.ProviderType, AuthV4ProviderAdapter>()

        /** The provider for the type, or null when the game has none for it (GUEST, AUTO, CUSTOM included). */
        @JvmStatic
        @Synchronized
        fun getInstance(providerType: AuthV4.ProviderType): AuthV4ProviderAdapter? {
            // A cached adapter is returned first, so every type keeps one adapter; HIVE and GOOGLE
            // map to singleton objects.
            instances[providerType]?.let { return it }
            val provider = when (providerType) {
                AuthV4.ProviderType.HIVE -> AuthV4ProviderHive
                AuthV4.ProviderType.GOOGLE -> AuthV4ProviderGoogle
                AuthV4.ProviderType.GUEST, AuthV4.ProviderType.AUTO, AuthV4.ProviderType.CUSTOM -> null
                else -> AuthV4Module.getProvider(providerType)?.providerModuleInstance
            } ?: return null
            // Only non-null providers are stored, so a type whose module was missing is looked up
            // again on the next call.
            instances[providerType] = provider
            return provider
        }

        @JvmStatic
        fun login(providerType: AuthV4.ProviderType, listener: ProviderLoginListener) {
            // When no provider exists, the listener is told at once, on the calling thread, with
            // -2 NotSupportedProviderType.
            getInstance(providerType)?.login(listener)
                ?: listener.onProviderLoginListener(
                    ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "$providerType is not supported.")
                )
        }

        /** Signs out of every provider the player is signed in with; the listener hears once, at the end. */
        @JvmStatic
        fun allLogout(listener: ProviderLogoutListener) {
            // The signed-in adapters are copied under the lock, so the logout calls run outside
            // it.
            val signedIn = synchronized(this) { instances.values.filter { it.isLogIn } }
            if (signedIn.isEmpty()) {
                listener.onProviderLogoutListener(ResultAPI())
                return
            }
            // Countdown so the listener hears exactly once: with two providers it goes 2, 1, 0,
            // and the listener is called at 0. The result is always success, because failures are
            // only logged. If a provider never calls back, the listener is never called.
            var remaining = signedIn.size
            signedIn.forEach { provider ->
                provider.logout { result ->
                    if (result.isFailure) LoggerImpl.w("[AuthV4ProviderAdapter] ${provider.idpType} logout: $result")
                    if (--remaining == 0) listener.onProviderLogoutListener(ResultAPI())
                }
            }
        }

        /**
         * The values are copied under the lock, and the hooks are then called in insertion order
         * outside it; an adapter created during a dispatch misses that call.
         */
        private fun each(block: AuthV4ProviderAdapter.() -> Unit) =
            synchronized(this) { instances.values.toList() }.forEach { it.block() }

        @JvmStatic
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = each { onCreate(activity, savedInstanceState) }

        @JvmStatic
        fun onActivityStarted() = each { onStart() }

        @JvmStatic
        fun onActivityResumed(activity: Activity) = each { onResume(activity) }

        @JvmStatic
        fun onActivityStopped() = each { onStop() }

        @JvmStatic
        fun onActivitySaveInstanceState(outState: Bundle) = each { onSaveInstanceState(outState) }

        @JvmStatic
        fun onActivityNewIntent(intent: Intent?) = each { onNewIntent(intent) }

        /**
         * Every cached adapter gets every activity result, so each handleActivityResult must check
         * requestCode itself.
         */
        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = each { handleActivityResult(requestCode, resultCode, data) }

        @JvmStatic
        fun onActivityDestroyed() = each { onDestroy() }
    }
}
