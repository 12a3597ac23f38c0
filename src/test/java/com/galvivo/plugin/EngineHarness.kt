package com.galvivo.plugin

import android.app.Activity
import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.HiveActivity
import com.galvivo.protocol.UrlManager
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.PlatformServer

/**
 * The host for the job tests: the app's start, the stand-in server on this machine, the game's
 * activity handed to the SDK, and the engine stand-in's lines (UnitySendMessage prints them).
 */
class EngineHarness(private val bridgeClass: String = "") {
    val server = PlatformServer().start()
    val activity: Activity
    private val engine = ByteArrayOutputStream()
    private val out = System.out

    init {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        UrlManager.serverUrl = server.baseUrl
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity, null)
        HiveActivity.onStart(activity)
        HiveActivity.onResume(activity)
        System.setOut(PrintStream(engine, true))
    }

    /** A first start on a fresh device for AuthV4: no setup and no saved player. */
    fun freshAuthV4() {
        com.galvivo.authv4.AuthV4Impl.memoryReset()
        com.galvivo.authv4.AuthV4Impl.isSetup = false
        com.galvivo.authv4.AuthV4Impl.isInProgressSetup = false
        com.galvivo.base.Property.INSTANCE.setValue(com.galvivo.authv4.AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
    }

    /** An answer's result code. */
    fun code(answer: JSONObject): String = answer.getJSONObject("resultAPI").getString("code")

    fun close() {
        System.setOut(out)
        server.close()
        UrlManager.serverUrl = null
    }

    /** A call that answers at once: its JSON. */
    fun plain(method: String, extra: String = ""): String = send(method, extra)

    /** Sends one engine call and waits for the engine's answer line to the receiver. */
    fun call(method: String, extra: String = "", bridge: String = bridgeClass): JSONObject {
        send(method, extra, bridge)
        return awaitAnswer()
    }

    fun send(method: String, extra: String = "", bridge: String = bridgeClass): String {
        engine.reset()
        return HivePlugin.callNative("{\"class\":\"$bridge\",\"method\":\"$method\",\"target\":\"Receiver\"$extra}")
    }

    fun awaitAnswer(): JSONObject {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(500) {
            looper.idle()
            engine.toString().lineSequence().firstOrNull { it.startsWith("Receiver.callEngine ") }?.let {
                return JSONObject(it.removePrefix("Receiver.callEngine "))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no answer; engine got: $engine")
    }

    /** How many answers the engine got since the last call. */
    fun answerCount() = engine.toString().lineSequence().count { it.startsWith("Receiver.callEngine ") }

    /** Sends one of the stand-in's web forms as a browser would: the address the page ends on. */
    fun sendForm(path: String, form: String): String {
        val page = java.net.URL("${server.baseUrl}/$path").openConnection() as java.net.HttpURLConnection
        page.requestMethod = "POST"
        page.doOutput = true
        page.outputStream.use { it.write(form.toByteArray()) }
        return page.getHeaderField("Location")
    }
}
