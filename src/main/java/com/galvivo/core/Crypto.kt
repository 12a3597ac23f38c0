package com.galvivo.core

import android.annotation.SuppressLint
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.experimental.xor

/**
 * Common Crypt Utility
 */
object Crypto {
    /**
     * AES or RSA
     *
     * @property value AES or RSA
     */
    enum class CryptoType(val value: String) {
        AES128("AES"), AES256("AES"), RSA("RSA")
    }

    /**
     * CBC or ECB or GCM or None
     * GCM only for AES
     *
     * @property value CBC or ECB or GCM or None
     */
    enum class BlockType(val value: String) {
        CBC("CBC"), ECB("ECB"), GCM("GCM"), None("None")
    }

    /**
     * PKCS7Padding or PKCS5Padding or PKCS1Padding or NoPadding
     *
     * @property value PKCS7Padding or PKCS5Padding or PKCS1Padding or NoPadding
     */
    enum class PaddingType(val value: String) {
        PKCS7Padding("PKCS7Padding"), PKCS5Padding("PKCS5Padding"), PKCS1Padding("PKCS1Padding"), NoPadding(
            "NoPadding"
        )
    }

    /**
     * MD5 or SHA1, SHA256, SHA384, SHA512
     *
     * @property value MD5 or SHA1, SHA256, SHA384, SHA512
     */
    enum class HashType(val value: String) {
        MD5("MD5"), SHA1("SHA-1"), SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512")
    }

    /**
     * Perform encryption with supplied type ( key data required variously by the type )
     *
     * @param type
     * @param keyData
     * @param data
     * @param blockType `CBC` or `ECB` or `GCM` or `None`
     * @param paddingType if you don't need special padding spec, just leave the last param empty and vice versa
     * @return
     */
    fun encrypt(
        type: CryptoType?,
        keyData: ByteArray?,
        data: ByteArray?,
        blockType: BlockType = BlockType.CBC,
        paddingType: PaddingType = PaddingType.PKCS7Padding
    ): ByteArray? {
        return crypt(Cipher.ENCRYPT_MODE, type, keyData, data, blockType, paddingType)
    }

    /**
     * Perform decryption with supplied type ( key data required variously by the type )
     *
     * @param type
     * @param keyData
     * @param data
     * @param blockType `CBC` or `ECB` or `GCM` or `None`
     * @param paddingType if you don't need special padding spec, just leave the last param empty and vice versa
     * @return
     */
    fun decrypt(
        type: CryptoType?,
        keyData: ByteArray?,
        data: ByteArray?,
        blockType: BlockType = BlockType.CBC,
        paddingType: PaddingType = PaddingType.PKCS7Padding
    ): ByteArray? {
        return crypt(Cipher.DECRYPT_MODE, type, keyData, data, blockType, paddingType)
    }

    /**
     * encrypt or decrypt the given data
     *
     * @param cryptMode `ENCRYPT_MODE` or `DECRYPT_MODE`
     * @param type `AES128` or `RSA` or etc.
     * @param keyData
     * @param data
     * @param blockType
     * @param paddingType
     * @return a resulted data of the specific type of encryption or decryption
     */
    private fun crypt(
        cryptMode: Int,
        type: CryptoType?,
        keyData: ByteArray?,
        data: ByteArray?,
        blockType: BlockType,
        paddingType: PaddingType
    ): ByteArray? {
        if (type == null || keyData == null || data == null) {
            Logger.coreLog("Crypt failed. keyData=${keyData}, data=${data}, $type/$blockType/$paddingType", Logger.LogType.Error)
            return null
        }

        if (keyData.isEmpty() || type == CryptoType.AES128 && keyData.size != 16 || type == CryptoType.AES256 && keyData.size != 32) {
            Logger.coreLog("Crypt $type failed. key data is invalid", Logger.LogType.Error)
            return null
        }

        var result: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("${type.value}/${blockType.value}/${paddingType.value}")
            when (type) {
                CryptoType.AES128, CryptoType.AES256 -> {
                    val key = SecretKeySpec(keyData, "AES")
                    if (blockType == BlockType.ECB) cipher.init(cryptMode, key)
                    else cipher.init(cryptMode, key, createAlgorithmParameter(blockType))
                    result = cipher.doFinal(data)
                }
                CryptoType.RSA -> {
                    cipher.init(cryptMode, keyData.toRsaPublicKey())
                    result = cipher.doFinal(data)
                }
            }
        } catch (e: Exception) {
            Logger.coreLog("[Crypto] crypt e: ${e.message}", Logger.LogType.Error)
        }
        return result
    }

    /**
     * Get crypto algorithm parameter
     *
     * @param blockType `CBC` or `ECB` or `GCM` or `None`
     * @return `IvParameterSpec` or `GCMParameterSpec` according to [blockType]
     */
    private fun createAlgorithmParameter(blockType: BlockType = BlockType.CBC): AlgorithmParameterSpec {
        val iv = ByteArray(16).apply { SecureRandom().nextBytes(this) }
        // Each byte is xored with itself, so the resulting IV is all zero
        for (i in iv.indices) iv[i] = iv[i] xor iv[i]
        return when (blockType) {
            BlockType.GCM -> GCMParameterSpec(128, iv)
            else -> IvParameterSpec(iv)
        }
    }

    fun md5(data: ByteArray?): ByteArray? {
        return Crypto.createHash(Crypto.HashType.MD5, data)
    }

    fun sha1(data: ByteArray?): ByteArray? {
        return Crypto.createHash(Crypto.HashType.SHA1, data)
    }

    fun sha256(data: ByteArray?): ByteArray? {
        return Crypto.createHash(Crypto.HashType.SHA256, data)
    }

    fun sha384(data: ByteArray?): ByteArray? {
        return Crypto.createHash(Crypto.HashType.SHA384, data)
    }

    fun sha512(data: ByteArray?): ByteArray? {
        return Crypto.createHash(Crypto.HashType.SHA512, data)
    }

    /**
     * Create hash data
     *
     * @param hashType [HashType]
     * @param data
     * @return A hash data if success else null
     */
    fun createHash(hashType: HashType, data: ByteArray?): ByteArray? {
        return createHash(hashType.value, data)
    }

    /**
     * Create hash data
     *
     * @param hashType hash algorithm
     * @param data
     * @return A hash data if success else null
     */
    @SuppressLint("GetInstance")
    fun createHash(hashType: String, data: ByteArray?): ByteArray? {
        if (data == null) return null

        var hash: ByteArray? = null
        try {
            MessageDigest.getInstance(hashType).apply { update(data) }.also {
                hash = it.digest()
            }
        } catch (e: NoSuchAlgorithmException) {
            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)
        } catch (e: Exception) {
            Logger.coreLog("[Crypto] createHash() e: ${e.message}", Logger.LogType.Error)
        }
        return hash
    }

    /**
     * Create GZip byte array
     *
     * @param content A string to gzip
     * @return A result [ByteArray] of [String]
     */
    fun gzip(content: String): ByteArray {
        val storedBytes = ByteArrayOutputStream()
        val gos = GZIPOutputStream(storedBytes)
        gos.bufferedWriter().use { it.write(content) }
        return storedBytes.toByteArray()
    }

    /**
     * Create a string from GZip byte array
     *
     * @param content GZip
     * @return A result [String] of [ByteArray]
     */
    fun ungzip(content: ByteArray): String {
        val gis = GZIPInputStream(ByteArrayInputStream(content))
        return gis.bufferedReader().use { it.readText() }
    }

    /**
     * Create a RSA Public key from valid PEM string
     *
     * @return A rsa public key
     */
    fun ByteArray.toRsaPublicKey(): PublicKey {
        val encoded = Base64.decode(getOnlyKey(String(this)), Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(X509EncodedKeySpec(encoded))
    }

    fun getOnlyKey(key: String): String {
        return key.replace("-----BEGIN PUBLIC KEY-----".toRegex(), "")
            .replace("-----END PUBLIC KEY-----".toRegex(), "")
            .replace("\r", "")
            .replace("\n", "")
            .trim()
    }
}
