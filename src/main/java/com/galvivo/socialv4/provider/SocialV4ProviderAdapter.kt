/*
 * Base for a social service's module, plus the static entry points that reach it. A module
 * registers with HiveModuleManager under moduleName of its type, and getInstance and
 * getAddedChinaProvider look it up there by that name, so a game without the module simply gets
 * null. Any capability a subclass does not override answers at once: listener methods get a
 * ResultAPI of -2 with PlatformHelperNotSupported, request methods return -2, and the optional
 * scheme handlers send an error_code of -2. The companion's onActivity methods forward each
 * activity event to every installed module, looking the modules up again on each call.
 */
package com.galvivo.socialv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import org.json.JSONObject

/**
 * A social service's module (Facebook, Google, the China stores' accounts): what the social pages
 * and the social API ask of the service. A module registers under
 * "com.galvivo.socialv4.provider.<ProviderType>"; a game without the module has no provider.
 */
abstract class SocialV4ProviderAdapter(val providerType: SocialV4.ProviderType) : HiveModule {
    /**
     * The listener types are separate interfaces of the same shape, so each method takes a lambda
     * of exactly the kind it names; a JSON answer may be null, as the defaults send.
     */
    fun interface SocialV4RequestListener {
        fun onComplete(result: ResultAPI, responseJson: JSONObject?)
    }

    fun interface SocialV4FacebookProfileListener {
        fun onComplete(result: ResultAPI, responseJson: JSONObject?)
    }

    fun interface SocialV4GoogleProfileListener {
        fun onComplete(result: ResultAPI, responseJson: JSONObject?)
    }

    fun interface ShowInvitationDialogListener {
        fun onComplete(result: ResultAPI)
    }

    fun interface PostFacebookListener {
        fun onComplete(result: ResultAPI)
    }

    /** The answer a social page gets for one of its requests (a JSON object for the page). */
    fun interface SocialSchemeListener {
        fun onResult(result: JSONObject)
    }

    /** An invitation's text. */
    class SocialV4FacebookMessage {
        var message: String = ""
            private set

        fun setMessage(message: String) {
            this.message = message
        }
    }

    /**
     * The name a module registers under must equal the one getInstance looks up, or the module is
     * never found.
     */
    override fun getHiveModuleName(): String = moduleName(providerType)

    abstract fun getServiceName(): String

    /**
     * Each default calls its listener at once, on the caller's thread, with a failure that names
     * getServiceName, and with a null JSON where the listener takes one.
     */
    open fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) = notSupported { listener.onComplete(it, null) }
    open fun getFacebookFriends(listener: SocialV4FacebookProfileListener) = notSupported { listener.onComplete(it, null) }
    open fun showInvitationDialog(message: SocialV4FacebookMessage, listener: ShowInvitationDialogListener) = notSupported { listener.onComplete(it) }
    open fun postFacebookWithContentURL(link: String, listener: PostFacebookListener) = notSupported { listener.onComplete(it) }
    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener) = notSupported { listener.onComplete(it, null) }

    /** The request methods answer through the listener and return 0, or an error code at once. */
    open fun requestReceivedInvite(jsonData: JSONObject?, listener: SocialV4RequestListener): Int = NOT_SUPPORTED
    open fun requestUserProfileImage(jsonData: JSONObject, listener: SocialV4RequestListener): Int = NOT_SUPPORTED
    open fun isAuthorized(listener: SocialV4RequestListener): Int = NOT_SUPPORTED
    open fun requestConnect(listener: SocialV4RequestListener): Int = NOT_SUPPORTED
    open fun requestSocialConnect(listener: SocialV4RequestListener): Int = NOT_SUPPORTED
    open fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int = NOT_SUPPORTED
    open fun setFacebookPermissions(jsonData: JSONObject?, listener: SocialV4RequestListener): Int = NOT_SUPPORTED

    /**
     * Every module must answer these page requests; the listener receives the JSON object sent
     * back to the page.
     */
    abstract fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener)
    abstract fun handleSocialLogoutScheme(listener: SocialSchemeListener)
    abstract fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener)
    abstract fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener)
    abstract fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener)
    /**
     * Optional page requests default to an answer of {"error_code": -2}, the same value the
     * request methods return.
     */
    open fun handleSocialRequestCheckRealName(optionJsonData: JSONObject?, listener: SocialSchemeListener) =
        listener.onResult(JSONObject().put("error_code", NOT_SUPPORTED))
    open fun handleSocialRequestAppExitScheme(listener: SocialSchemeListener) =
        listener.onResult(JSONObject().put("error_code", NOT_SUPPORTED))

    /** Disconnects the player's account from the service. */
    open fun disconnect() {}

    /**
     * The companion's onActivity forwarders call these hooks; each does nothing unless a module
     * overrides it.
     */
    protected open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    protected open fun onStart() {}
    protected open fun onResume(activity: Activity) {}
    protected open fun onStop() {}
    protected open fun onSaveInstanceState(outState: Bundle) {}
    protected open fun onNewIntent(intent: Intent?) {}
    protected open fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    protected open fun onDestroy() {}

    /**
     * Builds the shared not-supported result and hands it to the given lambda, which passes it on
     * to the right listener.
     */
    private fun notSupported(answer: (ResultAPI) -> Unit) =
        answer(ResultAPI(-2, ResultAPI.Code.PlatformHelperNotSupported, "${getServiceName()} does not do this."))

    companion object {
        private const val NOT_SUPPORTED = -2
        // Order counts: getAddedChinaProvider returns the first installed module in this list, so
        // with both a QQ and a HUAWEI module present it returns QQ's.
        private val CHINA = listOf(SocialV4.ProviderType.QQ, SocialV4.ProviderType.HUAWEI, SocialV4.ProviderType.XIAOMI,
            SocialV4.ProviderType.VIVO, SocialV4.ProviderType.OPPO)

        // For a type whose value is X, this gives "com.galvivo.socialv4.provider.X".
        fun moduleName(providerType: SocialV4.ProviderType) = "com.galvivo.socialv4.provider.${providerType.value}"

        /** The service's module, or null when the game has none. */
        @JvmStatic
        fun getInstance(providerType: SocialV4.ProviderType): SocialV4ProviderAdapter? =
            HiveModuleManager.getHiveModule(moduleName(providerType)) as? SocialV4ProviderAdapter

        /** The China store account module the game has, if any. */
        @JvmStatic
        fun getAddedChinaProvider(): SocialV4ProviderAdapter? = CHINA.firstNotNullOfOrNull { getInstance(it) }

        // Looks up every ProviderType on each call, in enum order, and drops any type with no
        // module or with a module that is not an adapter.
        private fun all(): List<SocialV4ProviderAdapter> = SocialV4.ProviderType.values().mapNotNull { getInstance(it) }

        @JvmStatic
        fun allDisconnect() = all().forEach { it.disconnect() }

        @JvmStatic
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = all().forEach { it.onCreate(activity, savedInstanceState) }

        @JvmStatic
        fun onActivityStarted() = all().forEach { it.onStart() }

        @JvmStatic
        fun onActivityResumed(activity: Activity) = all().forEach { it.onResume(activity) }

        @JvmStatic
        fun onActivityStopped() = all().forEach { it.onStop() }

        @JvmStatic
        fun onActivitySaveInstanceState(outState: Bundle) = all().forEach { it.onSaveInstanceState(outState) }

        @JvmStatic
        fun onActivityNewIntent(intent: Intent?) = all().forEach { it.onNewIntent(intent) }

        // Every installed module receives each activity result, whichever module started the
        // request.
        @JvmStatic
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = all().forEach { it.handleActivityResult(requestCode, resultCode, data) }

        @JvmStatic
        fun onActivityDestroyed() = all().forEach { it.onDestroy() }
    }
}
