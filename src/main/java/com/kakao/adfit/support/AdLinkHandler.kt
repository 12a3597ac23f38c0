/*
 * Decides when ad links should leave the in-app web view for an external browser, launches them
 * through ACTION_VIEW intents, and keeps the SDK's private preferences file. Plain http links are
 * sent out only when the app targets API 26 or later and the platform's network security policy
 * refuses cleartext for that host. Load errors are sent out when they look like cleartext
 * refusals. Links carrying rwb=1 open in the sole matching browser at most once per 24 hours, with
 * the last launch time stored in preferences. Every preference read goes through getPreferences,
 * whose first call in a process can copy older ad ID values out of the default shared preferences.
 */
package com.kakao.adfit.support

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.security.NetworkSecurityPolicy
import androidx.core.content.edit
import androidx.core.net.toUri
import com.kakao.adfit.report.ErrorReporter
import java.util.UUID

internal object AdLinkHandler {
    private var migrated = false

    var cleartextBlocked: Boolean? = null
    var intentBlocked: Boolean? = null

    /**
     * Returns true only when all three hold: an http scheme (compared case-insensitively), a
     * targetSdkVersion of at least 26, and a host for which cleartext is not permitted. An https
     * link therefore always yields false.
     */
    fun shouldOpenExternally(context: Context, url: Uri): Boolean {
        return url.scheme?.lowercase() == "http"
                && context.applicationInfo.targetSdkVersion >= 26
                && !isCleartextAllowed(url)
    }

    /**
     * Unlike shouldOpenExternally, there is no targetSdkVersion check here. An http failing URL
     * qualifies when either the error itself reads as a cleartext refusal or the policy forbids
     * cleartext for its host.
     */
    fun shouldOpenOnError(errorCode: Int, description: String?, failingUrl: Uri): Boolean {
        return failingUrl.scheme?.lowercase() == "http"
                && (isCleartextError(errorCode, description) || !isCleartextAllowed(failingUrl))
    }

    fun getDisplayBaseUrl(): String {
        return DisplayUrlConfig.instance.resolve(DEFAULT_DISPLAY_BASE_URL) ?: ""
    }

    /**
     * Returns 0 when no rwb launch has been recorded, so the 24-hour window in tryOpenRwbLink
     * always passes on first use.
     */
    fun getLastRedirectTime(context: Context) = getPreferences(context)
        .getLong(ADFIT_RWB_DATE_PREFERENCE_KEY, 0L)

    fun tryOpenRwbLink(context: Context, url: String): Boolean {
        return try {
            // 하루에 한번만 Intent 실행
            val lastRedirectTime = getLastRedirectTime(context)
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, so a launch stored at time T blocks further
            // launches until T + 86,400,000.
            if (System.currentTimeMillis() - lastRedirectTime < 24 * 60 * 60 * 1000) {
                return false
            }

            val uri = url.toUri()
            // The timestamp is written before launching, so a link that fails to find exactly one
            // browser still uses up the day's chance.
            if (uri.getQueryParameter("rwb") == "1") {
                getPreferences(context)
                    .edit {
                        putLong(ADFIT_RWB_DATE_PREFERENCE_KEY, System.currentTimeMillis())
                    }
                launchDefaultBrowser(context, uri)
            } else {
                false
            }
        } catch (t: Throwable) {
            ErrorReporter.report(t)
            false
        }
    }

    fun openOnLoadError(context: Context, errorCode: Int, description: String?, failingUrl: Uri): Boolean {
        return if (shouldOpenOnError(errorCode, description, failingUrl)) {
            launchBrowser(context, failingUrl)
        } else {
            false
        }
    }

    fun openOnLoadErrorUrl(context: Context, errorCode: Int, description: String?, url: String): Boolean {
        // An unparsable URL yields false, which leaves the load with the caller.
        val uri = parseUri(url) ?: return false
        return openOnLoadError(context, errorCode, description, uri)
    }

    fun openHttpLink(context: Context, url: Uri): Boolean {
        return if (shouldOpenExternally(context, url)) {
            launchBrowser(context, url)
        } else {
            false
        }
    }

    fun openUrlViaHttp(context: Context, url: String): Boolean {
        val uri = parseUri(url) ?: return false
        return openHttpLink(context, uri)
    }

    fun openInBrowser(context: Context, url: String): Boolean {
        val uri = parseUri(url) ?: return false
        return launchBrowser(context, uri)
    }

    fun isUnsafeScheme(url: String): Boolean {
        // A null scheme, as from a relative URL or a failed parse, counts as unsafe.
        val scheme = parseUri(url)?.scheme ?: return true
        // Whitespace is stripped before checking, so a scheme such as "java script" still matches.
        // The checks are case-insensitive substring matches, so any scheme containing one of the
        // three words is rejected.
        return scheme.replace("\\s+".toRegex(), "").let { normalizedScheme ->
            normalizedScheme.isEmpty()
                    || normalizedScheme.contains("javascript", ignoreCase = true)
                    || normalizedScheme.contains("data", ignoreCase = true)
                    || normalizedScheme.contains("file", ignoreCase = true)
        }
    }

    /**
     * Returns the stored ID when it is neither null nor blank. Otherwise a random UUID is
     * generated, written with apply (asynchronous), and returned at once; SharedPreferences
     * updates its in-memory copy immediately, so later reads see the same ID.
     */
    fun getOrCreateSdkId(context: Context): String {
        val preferences = getPreferences(context)
        val existingId = preferences.getString(ADFIT_SDKID_PREFERENCE_KEY, null)
        if (!existingId.isNullOrBlank()) return existingId
        val newId = UUID.randomUUID().toString()
        preferences.edit(commit = false) {
            putString(ADFIT_SDKID_PREFERENCE_KEY, newId)
        }
        return newId
    }

    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences {
        val preferences = context.getSharedPreferences(ADFIT_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
        // Migration is attempted only on the first call in the process. It copies only when the
        // private file lacks the ad ID pair while the default preferences hold it. migrated
        // becomes true afterwards whether or not anything was copied.
        if ((!migrated) && (!hasAdIdPrefs(preferences)) && hasAdIdPrefs(PreferenceManager.getDefaultSharedPreferences(context))) {
            with(context.getSharedPreferences(ADFIT_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)) {
                val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                edit {
                    // The ad ID, limited flag and cached time are always copied, with defaults of
                    // empty, true and 0 when missing. The SDK ID and rwb date are copied only when
                    // present in the source.
                    putString(ADFIT_ADID_KEY, defaultSharedPreferences.getString(ADFIT_ADID_KEY, ""))
                        .putBoolean(ADFIT_LIMITED_KEY, defaultSharedPreferences.getBoolean(ADFIT_LIMITED_KEY, true))
                        .putLong(ADFIT_CACHED_TIME_KEY, defaultSharedPreferences.getLong(ADFIT_CACHED_TIME_KEY, 0L))
                    if (defaultSharedPreferences.contains(ADFIT_SDKID_PREFERENCE_KEY)) {
                        putString(ADFIT_SDKID_PREFERENCE_KEY, defaultSharedPreferences.getString(ADFIT_SDKID_PREFERENCE_KEY, ""))
                    }
                    if (defaultSharedPreferences.contains(ADFIT_RWB_DATE_PREFERENCE_KEY)) {
                        putLong(ADFIT_RWB_DATE_PREFERENCE_KEY, defaultSharedPreferences.getLong(ADFIT_RWB_DATE_PREFERENCE_KEY, 0L))
                    }
                }
            }
        }
        migrated = true
        return preferences
    }

    private fun hasAdIdPrefs(sharedPreferences: SharedPreferences) = with(sharedPreferences) {
        // Both the ad ID and the limited flag must exist; one alone does not count.
        contains(ADFIT_ADID_KEY) && contains(ADFIT_LIMITED_KEY)
    }

    private fun isCleartextAllowed(url: Uri): Boolean {
        // From API 24 the policy is asked per host, and a URL without a host counts as allowed.
        // API 23 only gives the app-wide answer, and older versions always allow cleartext.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NetworkSecurityPolicy.getInstance()
                .isCleartextTrafficPermitted(url.host ?: return true)
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()
        } else {
            true
        }
    }

    private fun isCleartextError(errorCode: Int, description: String?): Boolean {
        // Requires error code -1 plus a description that equals the cleartext error string or
        // matches the regex, where each dot matches any character. For example,
        // "net::ERR_CLEARTEXT_NOT_PERMITTED" matches through the regex.
        return errorCode == ERROR_UNKNOWN && description != null
                && (description == ERROR_CLEARTEXT_NOT_PERMITTED || description.contains(CLEARTEXT_NOT_PERMITTED_REGEX))
    }

    private fun launchBrowser(context: Context, uri: Uri): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW).setData(uri)
            // The intent is started only when at least one activity can handle it under
            // MATCH_DEFAULT_ONLY. An exception from the query or from the start returns false.
            if (context.packageManager.queryIntentActivities(intent, MATCH_DEFAULT_ONLY).isNotEmpty()) {
                intent.addFlags(NEW_ACTIVITY_FLAGS)
                SdkLogger.info("Start External Browser")
                context.startActivity(intent)
                return true
            }
            return false
        } catch (unused: Throwable) {
            return false
        }
    }

    private fun launchDefaultBrowser(context: Context, uri: Uri): Boolean {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
                .setData(uri)
            val matched = context.packageManager.queryIntentActivities(intent, MATCH_DEFAULT_ONLY)
            // Only when exactly one activity matches is the intent pinned to that package. With
            // zero or several candidates it returns false without launching.
            if (matched.size == 1) {
                val packageName = matched.first().activityInfo.packageName
                intent.setPackage(packageName)
                    .addFlags(NEW_ACTIVITY_FLAGS)
                SdkLogger.info("Start Default Browser: $packageName")
                context.startActivity(intent)
                return true
            }
            return false
        } catch (unused: Throwable) {
            return false
        }
    }

    private fun parseUri(url: String): Uri? {
        return try {
            Uri.parse(url)
        } catch (unused: Exception) {
            null
        }
    }

    private const val ADFIT_PREFERENCE_FILE_NAME = "com.kakao.adfit.preference"
    private const val ADFIT_ADID_KEY = "adfit_adid"
    private const val ADFIT_LIMITED_KEY = "adfit_limited"
    private const val ADFIT_CACHED_TIME_KEY = "adfit_cached_time"

    private const val ADFIT_SDKID_PREFERENCE_KEY = "adfit-sdkid"
    private const val ADFIT_RWB_DATE_PREFERENCE_KEY = "adfit-rwbdt"

    private const val DEFAULT_DISPLAY_BASE_URL = "https://adserver.example/"

    private const val ERROR_UNKNOWN: Int = -1
    private const val ERROR_CLEARTEXT_NOT_PERMITTED = "ERR_CLEARTEXT_NOT_PERMITTED"

    private val CLEARTEXT_NOT_PERMITTED_REGEX = Regex("cleartext.not.permitted", RegexOption.IGNORE_CASE)

    private const val MATCH_DEFAULT_ONLY: Int = PackageManager.MATCH_DEFAULT_ONLY

    /**
     * NEW_TASK lets startActivity work from a non-Activity context. CLEAR_TOP closes activities
     * above an existing instance of the target in its task.
     */
    private const val NEW_ACTIVITY_FLAGS: Int = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
}
