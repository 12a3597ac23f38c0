/*
 * Looks up Android resources by name through Resources.getIdentifier and the context's package,
 * reads and writes files through FileStorage, and turns XML streams into JSONObject trees. Lookups
 * that take no context use resourceContext, which applies the configured game language before
 * returning HiveContext's resource context. XML conversion runs a SAX handler over a stack of
 * JSONObjects: each start tag pushes an object holding its attributes, character data builds up
 * under the text key, and each end tag pops that object and attaches it to its parent under the
 * element's local name.
 */
package com.galvivo.ui

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.FileStorage
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveTheme
import java.io.File
import java.io.InputStream
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler
import javax.xml.parsers.SAXParserFactory

internal object Resource {
    /**
     * The locale is re-applied on every read, so callers always get resources for the current game
     * language.
     */
    val resourceContext: Context
        get() {
            HiveContext.updateLocale(Configuration.gameLanguage)
            return HiveContext.resourceContext
        }

    fun getAnimId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "anim", context.packageName)
    }

    fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun getViewId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "id", context.packageName)
    }

    fun getLayoutId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "layout", context.packageName)
    }

    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    fun getDimenId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "dimen", context.packageName)
    }

    fun getStyleId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "style", context.packageName)
    }

    /**
     * The name is the theme base plus an optional child suffix. For example, HiveDark with
     * "Button" gives "HiveColorDark.Button", and a null or blank child gives just "HiveColorDark".
     */
    fun getHiveStyleId(context: Context, childStyle: String? = null): Int {
        val styleName = StringBuilder().apply {
            append(when (Configuration.hiveTheme) {
                HiveTheme.HiveLight -> "HiveColorLight"
                HiveTheme.HiveDark -> "HiveColorDark"
            })
            append(if (childStyle.isNullOrBlank()) "" else ".$childStyle")
        }.toString()

        return getStyleId(context, styleName)
    }

    fun getDimensionPixelSize(context: Context, name: String): Int {
        val id = getDimenId(context, name)
        // The id is resolved against the given context's package, but the value is read from the
        // localized resourceContext.
        return resourceContext.resources.getDimensionPixelSize(id)
    }

    /**
     * Reflects over the generated R$styleable class of the context's package. The result is null
     * when no field has this name or when any step throws, such as a missing class or a field that
     * is not an IntArray.
     */
    fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
        try {
            val fields = Class.forName(context.packageName + ".R\$styleable").fields
            for (field in fields) {
                if (field.name == name) {
                    return field.get(null) as IntArray
                }
            }
        } catch (t: Throwable) {
        }
        return null
    }

    /**
     * Collects the per-attribute index fields, for example "Foo_bar" for name "Foo", and skips the
     * array field "Foo" itself. Any throwable ends the scan, leaving an empty or partly filled
     * map.
     */
    fun getResourceDeclareStyleableIntIndexArray(context: Context, name: String): HashMap<String, Int> {
        val result = HashMap<String, Int>()
        try {
            val fields = Class.forName(context.packageName + ".R\$styleable").fields
            for (field in fields) {
                if (field.name != name && field.name.startsWith(name + "_")) {
                    result[field.name] = field.get(null) as Int
                }
            }
        } catch (t: Throwable) {
        }
        return result
    }

    fun getString(name: String): String? {
        return getString(resourceContext, name)
    }

    fun getString(context: Context, name: String): String? {
        val id = getStringId(context, name)
        // getIdentifier returns 0 for an unknown name, so this returns null instead of calling
        // getString with an invalid id.
        return if (id > 0) {
            context.resources.getString(id)
        } else null
    }

    fun getString(context: Context, name: String, vararg obj: Any?): String? {
        val id = getStringId(context, name)
        return if (id > 0) {
            // The varargs are spread as format arguments for the string resource.
            context.resources.getString(id, *obj)
        } else null
    }

    fun getColorId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "color", context.packageName)
    }

    fun getColor(context: Context, name: String): Int {
        val id = getColorId(context, name)
        return context.resources.getColor(id)
    }

    /**
     * JvmOverloads gives Java callers an overload without defType, which then defaults to "raw".
     */
    @JvmOverloads
    fun openRawResource(context: Context, name: String, defType: String = "raw"): InputStream? {
        val id = context.resources.getIdentifier(name, defType, context.packageName)
        return if (id > 0) {
            context.resources.openRawResource(id)
        } else null
    }

    fun isExistFile(context: Context, fileName: String): Boolean {
        val file = File(context.filesDir, fileName)
        return FileStorage.isExistFile(file)
    }

    fun readFile(input: InputStream?): String? {
        if (input == null)
            return null
        try {
            // use closes the stream even on failure, and bufferedReader decodes as UTF-8.
            return input.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // Read failures are logged and turned into a null result.
            Logger.w("[Resource] readFile \ne: " + e.message)
        }
        return null
    }

    fun readFile(sourceFile: File): ByteArray? {
        // A missing file returns null without calling FileStorage.
        return if (!sourceFile.exists()) {
            null
        } else FileStorage.read(sourceFile)
    }

    fun writeFile(targetFile: File, jsonObject: JSONObject): Boolean {
        return writeFile(targetFile, jsonObject.toString())
    }

    fun writeFile(targetFile: File, contents: String): Boolean {
        // Contents are stored as UTF-8 bytes.
        return FileStorage.write(targetFile, contents.toByteArray())
    }

    fun readXmlToJSON(input: InputStream): JSONObject? {
        try {
            val factory = SAXParserFactory.newInstance()
            // Namespace awareness makes the parser fill localName, which endElement uses as the
            // JSON key.
            factory.isNamespaceAware = true
            val saxParser = factory.newSAXParser()
            val saxJsonParser = SAXJsonParser()
            // Any exception, including the one fatalError rethrows, makes the method return null.
            saxParser.parse(input, saxJsonParser)
            return saxJsonParser.json
        } catch (e: Exception) {
        }
        return null
    }

    private class SAXJsonParser : DefaultHandler() {
        /**
         * Holds the finished tree once endDocument runs. Index 0 of stack is the innermost open
         * element.
         */
        internal var json = JSONObject()
        internal var stack = ArrayList<JSONObject>()

        // External entities are never loaded; they resolve to empty content.
        override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
            return InputSource(StringReader(""))
        }

        @Throws(SAXException::class)
        override fun startDocument() {
            stack = ArrayList()
            // This root object collects the document element. For example, <a x="1">hi</a> ends as
            // {"a":{"@x":"1","_text":"hi"}}.
            stack.add(0, JSONObject())
        }

        @Throws(SAXException::class)
        override fun endDocument() {
            json = stack.removeAt(0)
        }

        @Throws(SAXException::class)
        override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes?) {
            val jsonObject = JSONObject()
            if (attributes != null) {
                for (i in 0 until attributes.length) {
                    // Attribute keys are the local name prefixed with "@", so they cannot collide
                    // with the text key or with child element names.
                    val key = attributeName(attributes.getLocalName(i))
                    val value = attributes.getValue(i)
                    try {
                        jsonObject.put(key, value)
                    } catch (e: JSONException) {
                        Logger.w("[Resource] SAXJsonParser.startElement() \ne: " + e.message)
                    }
                }
            }
            stack.add(0, jsonObject)
        }

        @Throws(SAXException::class)
        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val obj = stack.removeAt(0)
            var value: Any = obj
            try {
                if (obj.has(TEXTKEY)) {
                    var text = obj.getString(TEXTKEY)
                    // Trim leading and trailing characters <= ' '
                    var start = 0
                    var end = text.length - 1
                    // While spaceEnd is true, the loop advances start past leading characters. At
                    // the first other character it switches to moving end back. For example, "  ab
                    // " gives start 2 and end 3, so the result is "ab". All-whitespace text drives
                    // start past end, and substring then yields "".
                    var spaceEnd = true
                    while (start <= end) {
                        val isSpace = if (spaceEnd) text[start] <= ' ' else text[end] <= ' '
                        if (spaceEnd) {
                            if (isSpace) {
                                start++
                            } else {
                                spaceEnd = false
                            }
                        } else {
                            if (isSpace) {
                                end--
                            } else {
                                break
                            }
                        }
                    }
                    text = text.substring(start, end + 1)
                    // An element whose only key is the text becomes a plain string, so <a>hi</a>
                    // becomes "hi". When the element also has attributes or children,
                    // whitespace-only text is dropped.
                    if (obj.length() == 1) {
                        value = text
                    } else if (text.isEmpty()) {
                        obj.remove(TEXTKEY)
                    }
                }
                val top = stack[0]
                // Repeated sibling names turn into an array. The first value is stored directly,
                // and the second replaces it with an array of both. For example, three <i>
                // children give "i":["1","2","3"].
                if (!top.has(localName)) {
                    top.put(localName, value)
                } else {
                    val current = top.get(localName)
                    if (current is JSONArray) {
                        current.put(value)
                    } else {
                        top.put(localName, JSONArray())
                        top.getJSONArray(localName).put(current)
                        top.getJSONArray(localName).put(value)
                    }
                }
            } catch (e: JSONException) {
                Logger.w("[Resource] SAXJsonParser.endElement() \ne: " + e.message)
            }
        }

        @Throws(SAXException::class)
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            // SAX may split one text run across several calls, so each chunk is appended to the
            // text already stored. Whitespace between child elements also lands here, on the
            // parent.
            val top = stack[0]
            try {
                val old = if (top.has(TEXTKEY)) {
                    top.getString(TEXTKEY)
                } else ""
                top.put(TEXTKEY, old + if (ch != null) String(ch, start, length) else ch)
            } catch (e: JSONException) {
                Logger.w("[Resource] SAXJsonParser.characters() \ne: " + e.message)
            }
        }

        @Throws(SAXException::class)
        override fun warning(e: SAXParseException) {
            // Warnings and recoverable errors are only printed, and parsing continues.
            println("warning  e=" + e.message)
        }

        @Throws(SAXException::class)
        override fun error(e: SAXParseException) {
            System.err.println("error  e=" + e.message)
        }

        @Throws(SAXException::class)
        override fun fatalError(e: SAXParseException) {
            System.err.println("fatalError  e=" + e.message)
            // Rethrowing stops the parse, and readXmlToJSON then returns null.
            throw e
        }

        fun attributeName(name: String): String {
            return "@$name"
        }

        companion object {
            internal val TEXTKEY = "_text"
        }
    }
}
