/*
 * Extension helpers used across the core package: they start activities without throwing, read a
 * serialized map, read nullable fields from JSON, compare JSON trees by value, convert a UUID to
 * and from 16 bytes, and build request JSON keyed by HiveKeys. The put overloads keep unset fields
 * as JSON null, and putCI depends on that, because it fills only keys that are absent or still
 * null.
 */
package com.galvivo.core

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Property
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.nio.ByteBuffer
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Any Throwable from startActivity, such as ActivityNotFoundException, is logged as a warning and
 * passed to onFailed instead of reaching the caller.
 */
fun Context.startActivityCatching(intent: Intent, onFailed: ((throwable: Throwable) -> Unit)? = null) {
    runCatching { startActivity(intent) }.onFailure {
        Logger.coreLog("${this::startActivityCatching.name} exception: $it", Logger.LogType.Warning)
        onFailed?.invoke(it)
    }
}

fun Activity.startActivityForResultCatching(intent: Intent, requestCode: Int, onFailed: ((throwable: Throwable) -> Unit)? = null) {
    runCatching { startActivityForResult(intent, requestCode) }.onFailure {
        Logger.coreLog("${this::startActivityForResultCatching.name} exception: $it", Logger.LogType.Warning)
        onFailed?.invoke(it)
    }
}

/**
 * Builds the new context from a copy of the activity's current configuration, so changes to the
 * returned context's configuration do not alter the activity's own.
 */
fun Activity.getResourceContext(): Context {
    return createConfigurationContext(android.content.res.Configuration(resources.configuration))
}

/**
 * Because of type erasure, the as? cast checks only that the object is a MutableMap, not what its
 * keys and values are. Bad bytes or a different stored type give null.
 */
fun <K, V> ByteArray.toMutableMap(): MutableMap<K, V>? {
    return runCatching {
        ObjectInputStream(ByteArrayInputStream(this)).use {
            it.readObject() as? MutableMap<K, V>
        }
    }.onFailure {
        Logger.coreLog("ByteArray.toMutableMap() exception\n${it.message}")
    }.getOrNull()
}

/**
 * Missing keys and JSONObject.NULL both give null. Any other value is turned into text, so a
 * number 5 becomes "5".
 */
fun JSONObject.optStringOrNull(name: String): String? {
    return when (opt(name)) {
        null, JSONObject.NULL -> null
        else -> opt(name)?.toString()
    }
}

/**
 * Accepts a real Boolean or the strings "true" or "false" in any case. A missing key,
 * JSONObject.NULL (whose text is "null"), or any other value gives null.
 */
fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    return when (opt(name)?.toString()?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * Compares two objects by value and ignores key order. Equal sizes plus every key of this object
 * being present in the other means no extra keys exist.
 */
fun JSONObject.similar(other: Any?): Boolean {
    return try {
        if (other !is JSONObject) {
            return false
        }
        if (length() != other.length()) {
            return false
        }
        val iterator = keys()
        var name: String
        var valueThis: Any?
        var valueOther: Any?
        while (iterator.hasNext()) {
            name = iterator.next()
            if (!other.has(name)) {
                return false
            }
            valueThis = this[name]
            valueOther = other[name]
            if (valueThis is JSONObject) {
                if (!valueThis.similar(valueOther)) {
                    return false
                }
            } else if (valueThis is JSONArray) {
                if (!valueThis.similar(valueOther)) {
                    return false
                }
            } else if (valueThis is Number && valueOther is Number) {
                // Numbers are compared as doubles, so 1 and 1.0 count as equal.
                if (valueThis.toDouble() != valueOther.toDouble()) {
                    return false
                }
            } else if (valueThis != valueOther) {
                return false
            }
        }
        true
    } catch (throwable: Throwable) {
        false
    }
}

/**
 * Compares arrays position by position. Elements that are already equal by equals are skipped, and
 * the rest are compared by nesting or as doubles.
 */
fun JSONArray.similar(other: Any?): Boolean {
    return try {
        if (other !is JSONArray) {
            return false
        }
        val otherLength = other.length()
        if (length() != otherLength) {
            return false
        }

        var valueThis: Any?
        var valueOther: Any?
        for (i in 0 until length()) {
            valueThis = get(i)
            valueOther = other.get(i)

            if (valueThis != valueOther) {
                when (valueThis) {
                    is JSONObject -> {
                        if (!valueThis.similar(valueOther)) {
                            return false
                        }
                    }
                    is JSONArray -> {
                        if (!valueThis.similar(valueOther)) {
                            return false
                        }
                    }
                    is Number -> {
                        if (valueOther is Number) {
                            if (valueThis.toDouble() != valueOther.toDouble()) {
                                return false
                            }
                        } else if (valueThis != valueOther) {
                            return false
                        }
                    }
                    else -> {
                        if (valueThis != valueOther) {
                            return false
                        }
                    }
                }
            }
        }
        true
    } catch (throwable: Throwable) {
        false
    }
}

/**
 * ByteBuffer writes big-endian, so byte 0 is the top byte of mostSignificantBits.
 */
fun UUID.asBytes(): ByteArray {
    val byteBuffer = ByteBuffer.wrap(ByteArray(16))

    val mostSignificatBits = mostSignificantBits
    val leastSignificatBits = leastSignificantBits

    byteBuffer.putLong(mostSignificatBits)
    byteBuffer.putLong(leastSignificatBits)

    return byteBuffer.array()
}

/**
 * Reads the first 16 bytes in the same order asBytes writes them. Extra bytes are ignored, and
 * fewer than 16 throw BufferUnderflowException.
 */
fun ByteArray.asUuid(): UUID? {
    val bb = ByteBuffer.wrap(this)

    val high = bb.long
    val low = bb.long

    return UUID(high, low)
}

/** Declares a request field; it goes out as JSON null until a value is set. */
fun JSONObject.put(key: HiveKeys): JSONObject = put(key.value, JSONObject.NULL)

/**
 * org.json's put drops the key when given null, so null is stored as JSONObject.NULL to keep the
 * field in the request.
 */
fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject = put(key.value, value ?: JSONObject.NULL)

/** The same, written with the object first. */
@JvmName("putTo")
fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key, value)

/**
 * Adds the fields every request carries (app, device and game settings), where the request has
 * not set them itself.
 */
fun JSONObject.putCI(): JSONObject {
    // Each value is a lambda, so it is fetched only if the field still needs it. The linked map
    // keeps this insertion order.
    val common = linkedMapOf<HiveKeys, () -> Any?>(
        HiveKeys.KEY_appid to { Configuration.appId },
        HiveKeys.KEY_did to { Property.INSTANCE.getValue(AuthV4Keys.DID) },
        HiveKeys.KEY_sdk_version to { Configuration.sdkVersion },
        HiveKeys.KEY_os to { Platform.getPlatform() },
        HiveKeys.KEY_os_version to { Android.OSVersion },
        HiveKeys.KEY_os_api_level to { Android.OSVersionCode },
        HiveKeys.KEY_device_model to { Android.getDeviceModel() },
        HiveKeys.KEY_country to { Android.getCountry() },
        HiveKeys.KEY_game_language to { Configuration.gameLanguage },
        HiveKeys.KEY_hive_country to { Configuration.hiveCountry }
    )
    // isNull is true for missing keys and for JSONObject.NULL. It therefore also fills fields that
    // were declared with put(key) but never given a value.
    common.forEach { (key, value) -> if (isNull(key.value)) put(key, value()) }
    return this
}
