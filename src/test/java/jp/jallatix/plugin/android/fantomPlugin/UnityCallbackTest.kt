/*
 * Checks that UnityCallback sends its return value to the named engine object and method, and
 * sends nothing when the object is null or after dispose(). The test reads the engine messages
 * back from standard output and expects each one on its own line as object.method value.
 */
package jp.jallatix.plugin.android.fantomPlugin

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityCallbackTest {
    /**
     * System.out is restored in finally so that a failing block cannot leave later tests writing
     * into the buffer. Empty lines are dropped before the compare.
     */
    private fun engineLines(block: () -> Unit): List<String> {
        val out = ByteArrayOutputStream()
        val previous = System.out
        System.setOut(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setOut(previous)
        }
        return out.toString().lines().filter { it.isNotEmpty() }
    }

    @Test
    fun invokeSendsTheReturnValueToTheEngineObjectAndMethod() {
        val lines = engineLines {
            UnityCallback().setCallback("GameObject", "OnResult").setReturnValue("{\"ok\":true}").invoke()
        }
        assertEquals(listOf("GameObject.OnResult {\"ok\":true}"), lines)
    }

    @Test
    fun nothingIsSentWithoutATargetOrAfterDispose() {
        val lines = engineLines {
            UnityCallback(null, "OnResult", "x").invoke()
            UnityCallback("GameObject", "OnResult", "x").apply { dispose() }.invoke()
        }
        assertEquals(emptyList<String>(), lines)
    }
}
