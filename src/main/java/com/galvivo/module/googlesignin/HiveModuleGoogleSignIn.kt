/*
 * Wraps the Google Sign-In client as the Google sign-in provider: it reads its IDs from
 * configuration, builds sign-in options from two request flags, and runs silent sign-in,
 * interactive sign-in and sign-out. Each public operation first runs checkInvalidSetup, then gets
 * a lazily built, cached GoogleSignInClient, and reports through a listener with a success flag, a
 * status or reason string and, for sign-in, an account wrapper. The client and the last signed-in
 * account are shared mutable state. The request-option setters drop the cached client, so they
 * take effect on the next operation. Interactive sign-in runs inside a HiveUiActivity host whose
 * lifecycle callbacks start the sign-in intent and deliver its result.
 */
package com.galvivo.module.googlesignin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.Keep
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource
import java.security.SecureRandom
import java.util.Properties
import org.json.JSONObject

/**
 * Hive Google SignIn Module
 *
 */
@Keep
class HiveModuleGoogleSignIn(
    val context: Context,
) : ProviderGoogleSignIn {

    /**
     * Built on first use by getGoogleSignInClient and reused; set back to null whenever a request
     * option changes.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Last account returned by a successful sign-in; cleared on sign-in failure, on a missing
     * client and on a successful sign-out.
     */
    private var googleSignInAccount: GoogleSignInAccount? = null

    /**
     * Defaults: the email is requested and the server auth code is not, until the setters change
     * them.
     */
    private var requestOptionsEmail: Boolean = true
    private var requestOptionsServerAuthCode: Boolean = false

    /**
     * Key looked up in the "google" provider object of the hive config; a missing key yields an
     * empty app ID.
     */
    @Keep
    private val keyGooglePlayAppId = "@playAppId"

    @Keep
    private val keyGoogleServerClientId = "@serverClientId"

    /**
     * Lazy, so the config is read once and later config changes are not seen by this property.
     */
    override val googleAppId: String by lazy { // 구글 앱 ID
        getProviderFromHiveConfig().optString(keyGooglePlayAppId, "")
    }

    /**
     * Recomputed on every read, so callers that read it twice may see different sources if
     * configuration changes in between.
     */
    override val googleServerClientId: String
        get() {
            // 구글 서버 Client ID
            var clientId: String? = Configuration.googleServerClientId.takeIf(String::isNotBlank)
            // Fallback order is Configuration, then the hive config key, then the
            // google_server_client_id resource; a blank value counts as missing. For example, a
            // blank Configuration value and "abc" in the hive config give "abc".
            if (clientId == null) {
                clientId = getProviderFromHiveConfig().optString(keyGoogleServerClientId, "").takeIf(String::isNotBlank)
                if (clientId == null) {
                    clientId = Resource.getString("google_server_client_id")
                }
            }
            // An empty result makes checkInvalidSetup reject every operation.
            return clientId ?: ""
        }

    /**
     * Clearing the client forces the next operation to rebuild it with options that include the
     * new flag.
     */
    override fun setRequestEmail(requestEmail: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestEmail(): $requestEmail")
        requestOptionsEmail = requestEmail
        googleSignInClient = null
    }

    override fun setRequestServerAuthCode(requestServerAuthCode: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestServerAuthCode(): $requestServerAuthCode")
        requestOptionsServerAuthCode = requestServerAuthCode
        googleSignInClient = null
    }

    /**
     * Returns null when no account is cached.
     */
    override fun getCurrentAccount(): ProviderGoogleSignIn.GoogleAccount? {
        return googleSignInAccount.createGoogleAccount()
    }

    /**
     * The ID token is always requested for the server client ID; the email and the server auth
     * code depend on the two flags.
     */
    private fun getGoogleSignInOptions(): GoogleSignInOptions {
        val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        builder.requestId()
        builder.requestProfile()
        if (requestOptionsEmail) {
            builder.requestEmail()
        }

        builder.requestIdToken(googleServerClientId)
        if (requestOptionsServerAuthCode) {
            builder.requestServerAuthCode(googleServerClientId)
        }
        return builder.build()
    }

    private fun getGoogleSignInClient(): GoogleSignInClient? {
        // The client is built once and then reused until a request option setter clears it; a
        // creation failure leaves the field null and the next call tries again.
        googleSignInClient = runCatching { googleSignInClient ?: GoogleSignIn.getClient(context, getGoogleSignInOptions()) }
            .onFailure { LoggerImpl.w("[GoogleSignIn] Create GoogleSignInClient Exception : $it") }
            .getOrNull()
        return googleSignInClient
    }

    /**
     * Tries to sign in without UI; the listener gets the outcome from the task's completion
     * callback, or at once if setup or client creation fails.
     */
    override fun silentSignIn(listener: (Boolean, String?, ProviderGoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] silentSignIn()")
        // first == true means the setup is invalid; second holds the reason passed to the
        // listener.
        val checkResult = checkInvalidSetup()
        if (checkResult.first) {
            LoggerImpl.w("[GoogleSignIn] silentSignIn check setup : ${checkResult.second}")
            listener(false, checkResult.second, null)
        } else {
            getGoogleSignInClient()?.silentSignIn()?.addOnCompleteListener { task ->
                val logmsg: String = task.logTaskStatusCode()
                // The cached account is set before the listener runs, so a listener calling
                // getCurrentAccount() sees the new account.
                if (task.isSuccessful && task.result != null) {
                    val account: GoogleSignInAccount = task.result
                    LoggerImpl.d("[GoogleSignIn] silentSignIn - successful : $logmsg")
                    googleSignInAccount = account
                    listener(true, logmsg, account.createGoogleAccount())
                } else {
                    LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $logmsg")
                    googleSignInAccount = null
                    listener(false, logmsg, null)
                }
            } ?: run {
                LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : GoogleSignInClient Exception.")
                googleSignInAccount = null
                listener(false, "GoogleSignInClient Exception.", null)
            }
        }
    }

    /**
     * Interactive sign-in: the setup check uses the recent activity with ui = true, then a
     * HiveUiActivity is launched and this lifecycle object drives the Google sign-in screen from
     * it.
     */
    override fun signIn(listener: (Boolean, String?, ProviderGoogleSignIn.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] signIn()")
        val checkResult = checkInvalidSetup(true)
        if (checkResult.first) {
            LoggerImpl.w("[GoogleSignIn] signIn check setup : ${checkResult.second}")
            listener(false, checkResult.second, null)
        } else {
            HiveUiActivity.launch(
                context,
                object : OnActivityLifecycle() {

                    // Generated once for each sign-in launch, so the host can tell this result
                    // apart from other activity results.
                    val generatedRequestCode: Int = generatorRequestCode()

                    // If the client or its sign-in intent cannot be obtained, the failure is
                    // reported and the host activity finishes right away.
                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)
                        getGoogleSignInClient()?.signInIntent?.let { intent ->
                            activity.startActivityForResultCatching(intent, generatedRequestCode)
                        } ?: run {
                            LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignInClient signInIntent Exception.")
                            googleSignInAccount = null
                            listener(false, "GoogleSignInClient signInIntent Exception.", null)
                            activity.finish()
                        }
                    }

                    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                        when (requestCode) {
                            // The result intent is turned into an account task; other request
                            // codes go to the base lifecycle handler.
                            generatedRequestCode -> {
                                GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener { task ->
                                    val logmsg: String = task.logTaskStatusCode()
                                    if (task.isSuccessful && task.result != null) {
                                        LoggerImpl.d("[GoogleSignIn] signIn - successful : $logmsg")
                                        val account = task.result
                                        // Here the listener runs before the cached account is
                                        // updated, unlike in silentSignIn.
                                        listener(true, logmsg, account.createGoogleAccount())
                                        googleSignInAccount = account
                                    } else {
                                        LoggerImpl.d("[GoogleSignIn] signIn - failed : $logmsg")
                                        googleSignInAccount = null
                                        listener(false, logmsg, null)
                                    }
                                    // The host activity finishes on both success and failure, once
                                    // the task has completed.
                                    activity.finish()
                                }
                            }
                            else -> super.onActivityResult(activity, requestCode, resultCode, data)
                        }
                    }

                    // Reports a failure only when isCalledFinish and isRecreated are both false,
                    // so a finish after a reported result does not produce a second listener call.
                    override fun onDestroy(activity: Activity) {
                        if (!isCalledFinish && !isRecreated) {
                            LoggerImpl.w("[GoogleSignIn] signIn - failed : GoogleSignIn Activity Destroyed.")
                            googleSignInAccount = null
                            listener(false, "GoogleSignIn Activity Destroyed.", null)
                        }
                    }
                }
            )
        }
    }

    /**
     * Signs out through the client; a failed sign-out task leaves the cached account as it is, but
     * a missing client clears it.
     */
    override fun signOut(listener: (Boolean, String?) -> Unit) {
        LoggerImpl.i("[GoogleSignIn] signOut()")
        val checkResult = checkInvalidSetup()
        if (checkResult.first) {
            LoggerImpl.w("[GoogleSignIn] signOut check setup : ${checkResult.second}")
            listener(false, checkResult.second)
        } else {
            getGoogleSignInClient()?.signOut()?.addOnCompleteListener { task ->
                val logmsg: String = task.logTaskStatusCode()
                if (task.isSuccessful) {
                    LoggerImpl.d("[GoogleSignIn] signOut - successful : $logmsg")
                    googleSignInAccount = null
                    listener(true, task.logTaskStatusCode())
                } else {
                    LoggerImpl.d("[GoogleSignIn] signOut - failed : $logmsg")
                    listener(false, task.logTaskStatusCode())
                }
            } ?: run {
                LoggerImpl.w("[GoogleSignIn] signOut - failed : GoogleSignInClient Exception.")
                googleSignInAccount = null
                listener(false, "GoogleSignInClient Exception.")
            }
        }
    }

    /**
     * Copies the account's fields into a ProviderGoogleSignIn.GoogleAccount when it is created; a
     * null receiver gives null. photoUrl is turned from a Uri into its string form.
     */
    private fun GoogleSignInAccount?.createGoogleAccount(): ProviderGoogleSignIn.GoogleAccount? {
        var result: ProviderGoogleSignIn.GoogleAccount? = null
        if (this != null) {
            result = object : ProviderGoogleSignIn.GoogleAccount {
                override val openId: String? = id
                override val openIdToken: String? = idToken
                override val displayName: String? = this@createGoogleAccount.displayName
                override val photoUrl: String? = this@createGoogleAccount.photoUrl?.toString()
                override val email: String? = this@createGoogleAccount.email
                override val serverAuthCode: String? = this@createGoogleAccount.serverAuthCode

                override fun toString(): String {
                    return "[GoogleAccount] : \n" +
                        "    openId: ${openId}\n" +
                        "    openIdToken: ${openIdToken}\n" +
                        "    displayName: ${displayName}\n" +
                        "    photoUrl: ${photoUrl}\n" +
                        "    email: ${email}\n" +
                        "    serverAuthCode: ${serverAuthCode}\n"
                }
            }
        }
        return result
    }

    /**
     * Play Services is checked before the server client ID, so when both fail the reason given is
     * the Play Services one. With ui set, the check runs against HiveActivity.recentActivity
     * rather than the module context.
     */
    private fun checkInvalidSetup(ui: Boolean = false): Pair<Boolean, String?> {
        if (!Android.isGooglePlayServicesAvailable(if (ui) HiveActivity.recentActivity else context, ui)) {
            return true to "Google Play Services not available."
        }
        if (googleServerClientId.isBlank()) {
            return true to "Provisional key does not exist."
        }
        return false to null
    }

    /**
     * Returns the provider object stored under "google" in the hive config; both app ID and server
     * client ID keys are read from it.
     */
    private fun getProviderFromHiveConfig(): JSONObject {
        return ConfigurationImpl.getProviderFromHiveConfig("google")
    }

    /**
     * SecureRandom.nextInt(65500) returns a value from 0 to 65499, so the result stays in that
     * range.
     */
    private fun generatorRequestCode(): Int {
        var result: Int = SecureRandom().nextInt(65500)
        if (result < 0) {
            result = -result
        }
        return result
    }

    /**
     * Uses the ApiException status code when the task failed with one; otherwise 0 for a
     * successful task and -99 for any other failure, then converts that code to its
     * CommonStatusCodes string.
     */
    private fun Task<*>.logTaskStatusCode(): String {
        return CommonStatusCodes.getStatusCodeString((exception as? ApiException)?.statusCode ?: if (isSuccessful) 0 else -99)
    }

    /**
     * Always holds the module's own version. The play-services-auth version is added only when its
     * properties file can be loaded through the recent activity's class loader. Any exception
     * while loading is caught by runCatching, so that entry is left out.
     */
    @Suppress("DEPRECATION")
    override fun getVersionInfo(): Map<String, String> {
            return hashMapOf<String, String>().apply {
                put(ModuleCheckName.hive_Authv4_Google_Signin, "24.2.0")
                runCatching {
                    val prop = Properties()
                    // use closes the stream after loading, even when load throws.
                    HiveActivity.recentActivity.classLoader.getResourceAsStream("play-services-auth.properties").use { prop.load(it) }
                    put(ModuleCheckName.play_Services_Auth, prop.getProperty("version"))
                }
            }
        }
}
