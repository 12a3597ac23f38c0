/*
 * Wraps membership requests in a signed, encrypted envelope and unwraps the replies. toCoreRequest
 * serializes the JSON body, stores the send time in TIMESTAMP and puts the plain body's SHA-256
 * hex in SIGNATURE. It then replaces the body with Base64 of its AES-128 encryption under a key
 * taken from that timestamp. MembershipResponse reverses this in its constructor and accepts the
 * plaintext only when its SHA-256 hex equals the reply's SIGNATURE.
 */
package com.galvivo.protocol.membership

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Membership : ProtocolRequest() {
    override fun toCoreRequest(): Request {

        // code body
        jsonBody.putCI()

        // putCI must run before this line, because anything added to jsonBody afterwards is not
        // sent.
        coreRequest.body = jsonBody.toString().toByteArray()

        // set signature
        val sessionTimeStamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header["TIMESTAMP"] = sessionTimeStamp
        // The hash covers the plain JSON before encryption, so the receiver must decrypt before it
        // can check it; moving this below the encryption would sign ciphertext instead.
        val hex1 = Crypto.sha256(coreRequest.body)?.let { with(StringUtil) { it.toHexString() } }
        hex1?.let {
            coreRequest.header["SIGNATURE"] = it
        }

        // encrypt body with a key derived from the timestamp
        coreRequest.header["ISCRYPT"] = "1"

        // Takes the first 16 hex characters of SHA-256(timestamp) as bytes, giving the 16-byte key
        // that AES-128 needs.
        val key = Crypto.sha256(sessionTimeStamp.toByteArray())?.let { with(StringUtil) { it.toHexString() } }?.substring(0, 16)?.toByteArray()
        Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)?.let {
            val base64 = with(StringUtil) { it.toBase64Encode() }
            if (null != base64)
                coreRequest.body = base64
        }

        return super.toCoreRequest()
    }

    /**
     * Does nothing here; subclasses call it and then build their own response type, which parses
     * in its constructor.
     */
    override fun toResponse(coreResponse: Response) {}

    open class MembershipResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        /**
         * Stays -1 unless the reply decrypts, verifies and parses, so isSuccess is false on
         * transport failure too.
         */
        var resultCode: Int = -1
        var resultMsg: String = ""

        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            val rawResult = coreResponse

            try {
                // try to decrypt
                if (rawResult.isSuccess) {
                    val timeStamp = rawResult.header["TIMESTAMP"] as String?
                    val signature = rawResult.header["SIGNATURE"] as String?
                    val key = Crypto.sha256(timeStamp?.toByteArray())?.let { with(StringUtil) { it.toHexString() } }?.substring(0, 16)?.toByteArray()
                    var isDecryptedDone = false

                    val decrypt = content?.let { with(StringUtil) { it.toBase64Decode() } }
                    val decryptedData = Crypto.decrypt(Crypto.CryptoType.AES128, key, decrypt)
                    decryptedData?.let {
                        val newHex = Crypto.sha256(it)?.let { hash -> with(StringUtil) { hash.toHexString() } }
                        if (signature == newHex) {
                            // decrypt and hex ok
                            contentString = String(decryptedData)
                            isDecryptedDone = true
                        }
                    }

                    // decrypt fail
                    if (!isDecryptedDone) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        // membership result
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }
}
