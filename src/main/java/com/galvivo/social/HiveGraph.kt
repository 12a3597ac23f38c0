package com.galvivo.social

import java.util.concurrent.ConcurrentHashMap

/**
 * The values every social web page gets as its cookies (e.g. the signed-in session).
 */
object HiveGraph {
    private val data = ConcurrentHashMap<String, String>()

    val defaultData: Map<String, String>
        get() = HashMap(data)

    fun addDefaultData(key: String, value: String?) {
        if (value == null) data.remove(key) else data[key] = value
    }
}
