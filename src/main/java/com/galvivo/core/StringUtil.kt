/*
 * Converts between byte arrays and Base64, hex and URL-encoded text. Each conversion logs a
 * warning and returns null on an exception instead of throwing.
 */
package com.galvivo.core

import android.util.Base64

import java.net.URLDecoder
import java.net.URLEncoder

import kotlin.text.Charsets

object StringUtil {
    /**
     * NO_WRAP produces output with no line breaks.
     */
    fun ByteArray.toBase64Encode(base64Flag: Int = Base64.NO_WRAP): ByteArray? = try {
        Base64.encode(this, base64Flag)
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toBase64Encode() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    fun ByteArray.toBase64Decode(base64Flag: Int = Base64.NO_WRAP): ByteArray? = try {
        Base64.decode(this, base64Flag)
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toBase64Encode() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    /**
     * Masking with 0xFF keeps negative bytes as two hex digits, so -1 becomes "ff".
     */
    fun ByteArray.toHexString(): String =
        joinToString(separator = "") { eachByte -> "%02x".format(eachByte.toInt() and 0xFF) }

    /**
     * Each pair of characters becomes one byte: "ff" gives 255, which wraps to -1. An odd length
     * leaves a final single digit, so "abc" gives 0xAB, 0x0C. Any non-hex character makes the
     * parse throw, returning null.
     */
    fun String.toHexByteArray(): ByteArray? = try {
        chunked(2)
            .map { it.uppercase().toInt(16).toByte() }
            .toByteArray()
    } catch (e: Exception) {
        Logger.coreLog("[StringUtil] toHexByteArray() e: ${e.message}", Logger.LogType.Warning)
        null
    }

    fun urlEncode(value: String?): String? {
        return try {
            // This uses form encoding, so a space becomes "+".
            URLEncoder.encode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlEncode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    fun urlDecode(value: String?): String? {
        return try {
            // "+" decodes to a space; a malformed percent escape throws and yields null.
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlDecode() e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }

    /**
     * True for null, empty, or whitespace-only text.
     */
    fun isEmptyString(value: String?): Boolean = value.isNullOrBlank()
}
