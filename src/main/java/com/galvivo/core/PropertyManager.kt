package com.galvivo.core

import java.io.File
import java.util.Properties

/**
 * Key-value settings kept on the device in one file of the app's private storage. Values are read
 * when the file is first opened; write() puts what was set on disk.
 */
class PropertyManager internal constructor(private val file: File) {
    private val properties = Properties()

    init {
        FileStorage.read(file)?.let { properties.load(it.inputStream().reader(Charsets.UTF_8)) }
    }

    @Synchronized
    fun get(key: String): String? = properties.getProperty(key)

    @Synchronized
    fun set(key: String, value: String?) {
        if (value == null) properties.remove(key) else properties.setProperty(key, value)
    }

    @Synchronized
    fun remove(key: String) {
        properties.remove(key)
    }

    @Synchronized
    fun write(): Boolean {
        val text = java.io.StringWriter().also { properties.store(it, null) }.toString()
        return FileStorage.write(file, text.toByteArray(Charsets.UTF_8))
    }

    companion object {
        private val instances = HashMap<String, PropertyManager>()

        @JvmStatic
        @Synchronized
        fun getInstance(fileName: String): PropertyManager = instances.getOrPut(fileName) {
            PropertyManager(File(HiveCoreInitializer.initContext.filesDir, fileName))
        }
    }
}
