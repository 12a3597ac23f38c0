package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveContext
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.push.PushImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util
import java.lang.ref.WeakReference
import kotlin.system.exitProcess

/**
 * Single entry point that passes each activity lifecycle callback on to the auth, social, push and
 * platform-helper modules, and reacts to SDK setup, initialize, sign-in, sign-out and reset
 * events.
 */
@Suppress("unused")
internal object HiveSdkLifecycle : OnActivityLifecycle(),
    HiveLifecycle.HiveLifecycleListener {

    @Volatile
    private var crashActivity: WeakReference<Activity>? = null
    private var crashHandlerInstalled = false

    /**
     * Callback for activity created.
     *
     * @param activity
     * @param savedInstanceState
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Util.setOnSystemUiVisibilityChangeListener(activity.window?.decorView)

        Configuration.setContext(activity)
        PushImpl.onCreate(activity, savedInstanceState)

        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        SocialV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)

        // The most recently created activity is the one reported to analytics on a crash.
        crashActivity = WeakReference(activity)
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true

        // The current default handler is read before being replaced so the new one can hand
        // crashes on to it. The handler is installed only once, on the first onCreate.
        var defaultUncaughtExceptionHandler =
            Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler { thread, e ->
            val analytics =
                HiveModuleManager.getHiveModule(HiveAnalytics::class.java.name) as? HiveAnalytics

            // Analytics receives onPause for the current activity before the crash is handed on.
            crashActivity?.get()?.let { analytics?.onPause(it) }

            // When a previous handler exists, the crash is passed to it. With none, the stack
            // trace is printed and the process is killed, so exitProcess runs only if killProcess
            // returns.
            defaultUncaughtExceptionHandler?.run {
                uncaughtException(thread, e)
            } ?: run {
                e.printStackTrace()
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
        })
    }

    /**
     * Must call onNewIntent in sdk activity.
     *
     * @param activity
     * @param intent
     */
    override fun onNewIntent(activity: Activity, intent: Intent?) {
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        SocialV4ProviderAdapter.onActivityNewIntent(intent)
        PushImpl.onNewIntent(activity, intent)
    }

    /**
     * Must call onStart in sdk activity.
     *
     * @param activity
     */
    override fun onStart(activity: Activity) {
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        AuthV4ProviderAdapter.onActivityStarted()
        SocialV4ProviderAdapter.onActivityStarted()

        PushImpl.onStart(activity)
    }

    override fun onRestart(activity: Activity) {
        // do nothing.
    }

    /**
     * Must call onResume in sdk activity.
     *
     * @param activity
     */
    override fun onResume(activity: Activity) {
        // The advertising info request uses an empty callback, so its result is not used here. The
        // whole call is skipped when no GoogleBase module is registered.
        @Suppress("DEPRECATION")
        (HiveModuleManager.getHiveModule(GoogleBase::class.java.name) as? GoogleBase)?.run {
            getAdvertisingClientInfo(activity) { _, _ -> }
        }

        AuthV4ProviderAdapter.onActivityResumed(activity)
        SocialV4ProviderAdapter.onActivityResumed(activity)
        PushImpl.onResume(activity)
    }

    /**
     * Saves sdk activity.
     *
     * @param activity
     */
    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
        SocialV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
    }

    /**
     * Must call onPause in sdk activity.
     *
     * @param activity
     */
    override fun onPause(activity: Activity) {
        PushImpl.onPause(activity)
    }

    /**
     * Must call onStop in sdk activity.
     *
     * @param activity
     */
    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
        AuthV4ProviderAdapter.onActivityStopped()
        SocialV4ProviderAdapter.onActivityStopped()

        PushImpl.onStop(activity)
    }

    /**
     * Must call onDestroy in sdk activity.
     *
     * @param activity
     */
    override fun onDestroy(activity: Activity) {
        if (crashActivity?.get() === activity) crashActivity = null
        PushImpl.onDestroy(activity)
        AuthV4ProviderAdapter.onActivityDestroyed()
        SocialV4ProviderAdapter.onActivityDestroyed()
        // The network callback is unregistered whenever this activity is destroyed.
        HiveLifecycle.unregisterNetworkCallback()
    }

    /**
     * Must call onActivityResult in sdk activity.
     *
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        SocialV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Must call onRequestPermissionsResult in sdk activity.
     *
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    /**
     * Must call onConfigurationChanged in sdk activity.
     *
     * @param activity
     * @param newConfig
     */
    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
        // The orientation is pushed only when it differs from the resource context's
        // configuration, so other configuration changes leave it untouched.
        if (HiveContext.resourceContext.resources.configuration.orientation != newConfig.orientation) {
            HiveContext.updateOrientation(newConfig.orientation)
        }
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        // do nothing.
    }

    override fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        // do nothing.
    }

    @Suppress("RestrictedApi")
    override fun onSetupFinished() {
        // With Hercules enabled, its initializer class must load. Class.forName failing with an
        // Exception is logged and ends in Android.finish; Errors are not caught here.
        if (ConfigurationImpl.useHercules) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitializer")
            } catch (e: Exception) {
                LoggerImpl.e(
                    "MainActivity",
                    "[onSetupFinished] Hercules is not found. $e"
                )
                Android.finish()
            }
        }

        // push initialize
        if (!ConfigurationImpl.getAgeGateU13("deviceToken")) {
            PushImpl.initialize(HiveLifecycle.recentHiveAccount)
        }

    }

    @Suppress("RestrictedApi")
    override fun onInitializeFinished() {
        if (ConfigurationImpl.useHercules) {
            try {
                Class.forName("com.galvivo.hercules.HerculesInitializer")
            } catch (e: Exception) {
                LoggerImpl.e(
                    "MainActivity",
                    "[onInitializeFinished] Hercules is not found. $e"
                )
                Android.finish()
            }
        }
        // Unlike onSetupFinished, this push initialization does not check the age gate.
        PushImpl.initialize(HiveLifecycle.recentHiveAccount)
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
    }

    override fun onSignOut() {
        PushImpl.onLogout()
    }

    /**
     * Clears in-memory state for both AuthImpl and AuthV4Impl.
     */
    override fun onReset() {
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }
}
