/*
 * Exercises Crypto and StringUtil directly, without any harness. It covers AES round trips per
 * block mode, RSA encryption with a PEM public key, SHA digests, gzip, and hex, Base64 and URL
 * encodings. Failures are reported as null returns rather than exceptions, and most of the
 * negative asserts check exactly that.
 */
package com.galvivo.core

import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.StringUtil.toHexByteArray
import com.galvivo.core.StringUtil.toHexString
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    /**
     * 16 bytes is the AES-128 key length; the 15-byte key below is rejected.
     */
    private val key16 = "0123456789abcdef".toByteArray()
    private val plain = "{\"player_id\":1234}".toByteArray()

    @Test
    fun aesRoundTripsInEachBlockMode() {
        // CBC and ECB run with the default padding. GCM is called separately, with NoPadding.
        for (block in listOf(Crypto.BlockType.CBC, Crypto.BlockType.ECB)) {
            val encrypted = Crypto.encrypt(Crypto.CryptoType.AES128, key16, plain, block)
            assertNotNull(block.name, encrypted)
            assertArrayEquals(block.name, plain, Crypto.decrypt(Crypto.CryptoType.AES128, key16, encrypted, block))
        }
        val gcm = Crypto.encrypt(Crypto.CryptoType.AES128, key16, plain, Crypto.BlockType.GCM, Crypto.PaddingType.NoPadding)
        assertArrayEquals(plain, Crypto.decrypt(Crypto.CryptoType.AES128, key16, gcm, Crypto.BlockType.GCM, Crypto.PaddingType.NoPadding))
    }

    @Test
    fun invalidKeysUnsupportedModesAndMissingDataGiveNull() {
        assertNull(Crypto.encrypt(Crypto.CryptoType.AES128, ByteArray(15), plain))
        // RSA with the default block and padding (CBC, PKCS7) is no transformation the platform has.
        assertNull(Crypto.encrypt(Crypto.CryptoType.RSA, key16, plain))
        // AES256 asks for a 32-byte key, so the 16-byte key gives null.
        assertNull(Crypto.encrypt(Crypto.CryptoType.AES256, key16, plain))
        assertNull(Crypto.encrypt(Crypto.CryptoType.AES128, key16, null))
        // These bytes are not valid cipher text under the key, so decrypt returns null instead of
        // throwing.
        assertNull(Crypto.decrypt(Crypto.CryptoType.AES128, key16, "not a cipher text".toByteArray()))
    }

    @Test
    fun rsaEncryptsWithAPemPublicKey() {
        // A new 1024-bit pair is made on each run. The PEM wraps the X.509-encoded public key in
        // BEGIN and END lines. Base64.DEFAULT breaks lines and ends with a newline, so nothing
        // else separates the body from the END line.
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            String(pair.public.encoded.toBase64Encode(android.util.Base64.DEFAULT)!!) + "-----END PUBLIC KEY-----"
        val encrypted = Crypto.encrypt(Crypto.CryptoType.RSA, pem.toByteArray(), plain, Crypto.BlockType.ECB, Crypto.PaddingType.PKCS1Padding)
        // Decrypts with the JCA cipher and the private key, so Crypto's RSA output is checked
        // independently of Crypto.decrypt.
        val decrypted = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
            init(Cipher.DECRYPT_MODE, pair.private)
            doFinal(encrypted)
        }
        assertArrayEquals(plain, decrypted)
    }

    @Test
    fun hashesAndGzip() {
        assertEquals(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            Crypto.sha256("abc".toByteArray())!!.toHexString()
        )
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypto.sha1("abc".toByteArray())!!.toHexString())
        // An algorithm name the platform lacks gives null.
        assertNull(Crypto.createHash("NO-SUCH-HASH", plain))
        // Non-ASCII text round-trips, so gzip and ungzip agree on the character encoding.
        assertEquals("한글 text", Crypto.ungzip(Crypto.gzip("한글 text")))
    }

    @Test
    fun stringUtilEncodingsRoundTrip() {
        // Signed bytes -1 and -128 come out as ff and 80, in lowercase.
        assertEquals("00ff7f80", byteArrayOf(0, -1, 127, -128).toHexString())
        // Parsing accepts either case, and "zz" is not hex, so it gives null.
        assertArrayEquals(byteArrayOf(0, -1, 127, -128), "00FF7f80".toHexByteArray())
        assertNull("zz".toHexByteArray())
        assertArrayEquals(plain, plain.toBase64Encode()!!.toBase64Decode())
        // Form encoding: a space becomes "+" and "&" becomes "%26".
        assertEquals("a+b%26c", StringUtil.urlEncode("a b&c"))
        assertEquals("a b&c", StringUtil.urlDecode("a+b%26c"))
        assertNull(StringUtil.urlEncode(null))
    }
}
