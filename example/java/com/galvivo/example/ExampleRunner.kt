// The host's part: under Robolectric it starts the platform server stand-in on this machine and the
// game's activity, feeds each line of a calls file
// (system property "calls") to the engine bridge as the engine would, and runs the main looper until
// the answers have arrived. What the engine stand-in receives is printed as "object.method message";
// an answer a call returns at once is printed as "return <json>".
package com.galvivo.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.plugin.HivePlugin
import com.galvivo.protocol.UrlManager
import java.io.File
import java.io.PrintStream
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.server.PlatformServer

@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // Counts what reaches the engine stand-in, so a call that answers later is waited for.
        System.setOut(object : PrintStream(System.out, true) {
            override fun println(x: String?) {
                if (x?.contains(".${HivePlugin.ENGINE_METHOD} ") == true) engineAnswers.incrementAndGet()
                super.println(x)
            }
        })
        val server = PlatformServer().start()
        UrlManager.serverUrl = server.baseUrl
        // As the platform does at app start: the manifest's providers run androidx.startup.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.buildActivity(GameActivity::class.java).setup()
        val calls = File(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE"))
        calls.readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("#") }.forEach { line ->
            println("call $line")
            val answered = engineAnswers.get()
            val answer = HivePlugin.callNative(line)
            if (answer.isNotEmpty()) println("return $answer") else awaitEngine(answered)
            settle()
        }
        server.close()
    }

    private val engineAnswers = AtomicInteger()

    /** Runs the main looper until the engine has heard more than [answered] answers, for up to 10 s (some calls never answer). */
    private fun awaitEngine(answered: Int) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) {
            looper.idle()
            if (engineAnswers.get() > answered) return
            Thread.sleep(20)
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
