/*
 * Checks that Resource.readXmlToJSON turns XML config into JSON. Element text becomes a trimmed
 * string, attributes become keys prefixed with @, text beside attributes goes under _text, and
 * repeated sibling elements become an array.
 */
package com.galvivo.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveConfigParsingTest {
    private fun parse(xml: String) = Resource.readXmlToJSON(xml.byteInputStream())

    @Test
    fun valuesAttributesAndRepeatedElementsBecomeJson() {
        val json = parse(
            """<properties><zone> sandbox </zone><providers><provider type="GOOGLE">id-1</provider>
               <provider type="FACEBOOK"/></providers><useLog>true</useLog></properties>"""
        )!!.getJSONObject("properties")
        assertEquals("sandbox", json.getString("zone"))
        val providers = json.getJSONObject("providers").getJSONArray("provider")
        assertEquals(2, providers.length())
        assertEquals("GOOGLE", providers.getJSONObject(0).getString("@type"))
        assertEquals("id-1", providers.getJSONObject(0).getString("_text"))
        assertEquals("FACEBOOK", providers.getJSONObject(1).getString("@type"))
        // A mismatched closing tag must make the parser return null rather than partial JSON.
        assertNull(parse("<properties><zone>sandbox</properties>"))
    }
}
