/*
 * Checks that Property applies changes in memory at once but carries them into its file only on
 * writeProperties. afterRestart reads the file with a new PropertyManager, so it sees only what
 * was last written. The @Before step starts androidx.startup so that
 * HiveCoreInitializer.initContext is set before the file path is built from it.
 */
package com.galvivo.base

import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.PropertyManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PropertyTest {
    /** The platform starts the manifest's providers, and androidx.startup runs the initializers. */
    @Before
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    /** What a new process finds in the file. */
    private fun afterRestart() = PropertyManager(File(HiveCoreInitializer.initContext.filesDir, Property.FILE_NAME))

    @Test
    fun writtenValuesOutliveARestartAndUnwrittenOnesDoNot() {
        val property = Property.INSTANCE
        property.setValue("auth.did", "did-1")
        property.setValue("auth.vid", "vid-1")
        property.writeProperties()
        property.setValue("auth.did", "did-2")
        property.removeValue("auth.vid")
        // Setting null reads back through the default, "none", just like a key that was never set.
        property.setValue("auth.player", null)

        assertEquals("did-2", property.getValue("auth.did"))
        assertNull(property.getValue("auth.vid"))
        assertEquals("none", property.getValue("auth.player", "none"))
        // The first write captured did-1 and vid-1, and the later changes are not written yet.
        // Each afterRestart builds a new manager, so it shares no cached state.
        assertEquals("did-1", afterRestart().get("auth.did"))
        assertEquals("vid-1", afterRestart().get("auth.vid"))

        property.writeProperties()
        assertEquals("did-2", afterRestart().get("auth.did"))
        assertNull(afterRestart().get("auth.vid"))
    }
}
