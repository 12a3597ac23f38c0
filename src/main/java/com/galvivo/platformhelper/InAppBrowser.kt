/*
 * Opens a URL in a Custom Tab and reports the outcome through InAppBrowserListener. show validates
 * the URL and optional toolbar colour, then checks that the default browser supports Custom Tabs;
 * if not, it reports NotSupported and may hand the URL to an external browser. Otherwise it
 * launches HiveUiActivity as a host. In the host's onCreate, an activity-result contract builds a
 * CustomTabsIntent from the InAppBrowserData options and launches it. When the tab returns, or
 * when registering or launching throws, the host is finished and the listener is told.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.galvivo.ResultAPI
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.util.Collections

object InAppBrowser {

    const val TAG = "InAppBrowser"

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface InAppBrowserListener {
        fun onInAppBrowser(result: ResultAPI)
    }

    fun show(context: Context, data: InAppBrowserData, listener: InAppBrowserListener) {
        if (!isValidUrl(data.url)) {
            LoggerImpl.w(TAG, "is invalid url")
            listener.onInAppBrowser(ResultAPI(-1, ResultAPI.Code.PlatformHelperInvalidParam, "is invalid url"))
            return
        }

        // A null colour skips the check; a non-null one is parsed here so the later
        // Color.parseColor in createIntent will accept it.
        if (data.navigationColor != null && !isValidHexColorString(data.navigationColor!!)) {
            LoggerImpl.w(TAG, "is invalid hex color string")
            listener.onInAppBrowser(ResultAPI(-1, ResultAPI.Code.PlatformHelperInvalidParam, "is invalid hex color string"))
            return
        }

        val supported = isSupportCustomTabsOnDefaultBrowser(context)
        if (!supported) {
            LoggerImpl.i(TAG, "In-app browser is not supported on device browser.")
            listener.onInAppBrowser(ResultAPI(-2, ResultAPI.Code.PlatformHelperNotSupported, "In-app browser is not supported on device browser."))

            // The listener is told NotSupported before the external browser is tried; a failure to
            // open it is only logged.
            if (data.autoRedirectToExternalBrowser) {
                openExternalBrowser(context, data.url)
            }
            return
        }

        // The extra is handed to the host activity unchanged.
        val intent = Intent().putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(context, intent, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    // AndroidX requires registerForActivityResult to run before the activity is
                    // STARTED, which onCreate satisfies; a host that is not an AppCompatActivity
                    // throws ClassCastException, caught below.
                    val launcher = (activity as AppCompatActivity)
                        .registerForActivityResult(object : ActivityResultContract<Uri, Int>() {
                            override fun createIntent(context: Context, input: Uri): Intent {
                                val intentBuilder = CustomTabsIntent.Builder()
                                // Each option is applied only when non-null; otherwise the
                                // builder's default stays.
                                data.urlBarHiding?.let {
                                    intentBuilder.setUrlBarHidingEnabled(it)
                                }
                                data.shareState?.let {
                                    intentBuilder.setShareState(if (it) CustomTabsIntent.SHARE_STATE_ON else CustomTabsIntent.SHARE_STATE_OFF)
                                }
                                data.navigationColor?.let {
                                    val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                                        .setToolbarColor(Color.parseColor(it))
                                        .build()
                                    intentBuilder.setDefaultColorSchemeParams(colorSchemeParams)
                                }
                                val intent = intentBuilder.build().apply {
                                    // Launching the built intent through the launcher, rather than
                                    // through CustomTabsIntent.launchUrl, is what routes the tab's
                                    // closing back to the callback.
                                    this.intent.data = input
                                }.intent
                                return intent
                            }

                            // The result code is only logged; it never changes what the listener
                            // receives.
                            override fun parseResult(resultCode: Int, intent: Intent?): Int {
                                return resultCode
                            }
                        }) { statusCode ->
                            LoggerImpl.d(TAG, "ActivityResultCallback statusCode($statusCode)")
                            // Any result code, including a cancel, finishes the host and reports a
                            // default ResultAPI.
                            activity.finish()
                            listener.onInAppBrowser(ResultAPI())
                        }

                    // This call invokes createIntent with the parsed URI; exceptions thrown while
                    // launching land in the catch below.
                    launcher.launch(Uri.parse(data.url))
                }
                catch (throwable: Throwable) {
                    LoggerImpl.d(TAG, "registerForActivityResult onFailure(${throwable.message})")
                    activity.finish()
                    listener.onInAppBrowser(ResultAPI(-99, ResultAPI.Code.CommonUnknown, throwable.message))
                }
            }

            override fun onDestroy(activity: Activity) {
                // The paths above call finish() and report for themselves. This reports success
                // for any destruction where isCalledFinish is false.
                if (!isCalledFinish) {
                    listener.onInAppBrowser(ResultAPI())
                }
            }
        })
    }

    private fun isSupportCustomTabsOnDefaultBrowser(context: Context): Boolean {
        // An empty candidate list makes getPackageName consider only the default browser; null
        // means that browser does not support Custom Tabs.
        return CustomTabsClient.getPackageName(context, Collections.emptyList()) != null
    }

    private fun isValidUrl(url: String): Boolean {
        // URLUtil.isValidUrl judges only the scheme prefix, so any string starting with an
        // accepted scheme passes.
        return URLUtil.isValidUrl(url)
    }

    private fun isValidHexColorString(color: String): Boolean {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and some colour names;
        // for example, "FF0000" without "#" throws and is rejected.
        if (color.isBlank()) return false

        return try {
            Color.parseColor(color)
            true
        }
        catch (throwable: IllegalArgumentException) {
            false
        }
    }

    private fun openExternalBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }

        // Launch failures reach this lambda, which only logs them.
        context.startActivityCatching(intent) {
            LoggerImpl.w(TAG, "openExternalBrowser exception: ${it.message}")
        }
    }
}
