/*
 * Robolectric tests of HiveActivity's static lifecycle dispatch: registered listeners receive the
 * events, the last activity passed in is kept as recentActivity, and the SDK's startup initializer
 * makes that activity the configuration context.
 */
package com.galvivo

import android.app.Activity
import android.os.Bundle
import androidx.startup.InitializationProvider
import com.galvivo.ui.OnActivityLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveActivityTest {
    @Test
    fun lifecycleCallbacksReachRegisteredListenersAndTheRecentActivityIsKept() {
        val seen = mutableListOf<String>()
        val listener = object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) { seen.add("create") }
            override fun onResume(activity: Activity) { seen.add("resume") }
            override fun onPause(activity: Activity) { seen.add("pause") }
            override fun onBackPressed(): Boolean = true
        }
        // The same listener is registered twice, yet each event is recorded only once, as the
        // expected list at the end shows.
        HiveActivity.registerHiveActivityLifecycleListeners(listener)
        HiveActivity.registerHiveActivityLifecycleListeners(listener)
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        HiveActivity.onCreate(activity, null)
        HiveActivity.onResume(activity)
        HiveActivity.onPause(activity)
        // onBackPressed reports true here because the registered listener returns true.
        assertTrue(HiveActivity.onBackPressed())
        HiveActivity.unregisterHiveActivityLifecycleListeners(listener)
        // After unregistering, this resume must not reach the listener, so no second "resume" is
        // recorded.
        HiveActivity.onResume(activity)

        assertEquals(listOf("create", "resume", "pause"), seen)
        assertTrue(HiveActivity.isActivityInitialized())
        assertSame(activity, HiveActivity.recentActivity)
    }

    @Test
    fun theStartHandsTheGamesActivityToTheSdk() {
        // Running the androidx startup provider runs the SDK's initializers before the activity is
        // handed over.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        HiveActivity.onCreate(activity, null)
        // HiveSdkLifecycle, registered at start, keeps the activity as the SDK's context.
        assertSame(activity, Configuration.getContext())
    }
}
