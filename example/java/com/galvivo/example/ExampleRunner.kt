// The host's part: under Robolectric it starts the game's activity, feeds each line of a calls file
// (system property "calls") to the engine bridge as the engine would, and runs the main looper until
// the answers have arrived. What the engine stand-in receives is printed as "object.method message";
// an answer a call returns at once is printed as "return <json>".
package com.galvivo.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.plugin.HivePlugin
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // As the platform does at app start: the manifest's providers run androidx.startup.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.buildActivity(GameActivity::class.java).setup()
        val calls = File(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE"))
        calls.readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("#") }.forEach { line ->
            println("call $line")
            val answer = HivePlugin.callNative(line)
            if (answer.isNotEmpty()) println("return $answer")
            settle()
        }
    }

    /** Runs the main looper until no work is left on it for a moment (answers from other threads). */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        while (quiet < 10) {
            looper.idle()
            Thread.sleep(20)
            quiet = if (looper.isIdle) quiet + 1 else 0
        }
    }
}
