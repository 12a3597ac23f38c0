/*
 * Wraps provision requests in an AES-128 envelope keyed from a timestamp, and unwraps replies the
 * same way. On send, toCoreRequest adds common fields and puts the SHA-256 hex of the plain JSON
 * body in SIGNATURE. It then replaces the body with Base64 ciphertext keyed from TIMESTAMP. On
 * receipt, ProvisionResponse reverses this using the reply's TIMESTAMP and SIGNATURE headers, then
 * reads result_code and result_msg. Subclasses set the URL before calling toCoreRequest and build
 * their own ProvisionResponse subtype in toResponse.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Provision : ProtocolRequest() {
    open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 when the transport failed, decryption failed or parsing threw, so isSuccess
         * holds only when the server returned a result_code of 0.
         */
        var resultCode = -1
        var resultMsg = ""

        init {
            if (coreResponse.isSuccess) {
                try {
                    val tsStr = coreResponse.header.get("TIMESTAMP") as String?
                    val signStr = coreResponse.header.get("SIGNATURE") as String?

                    // 데이터 해독
                    run decrypt@{
                        // The key is the first 16 hex characters of SHA-256 over the reply's
                        // timestamp string, giving the 16 bytes AES-128 needs; the request side
                        // derives its key the same way.
                        val key = Crypto.sha256(tsStr?.toByteArray())?.let { with(StringUtil) { it.toHexString() } }
                            ?.substring(0..15)?.toByteArray()
                        // Decrypted bytes are accepted only if their SHA-256 hex equals the
                        // SIGNATURE header; otherwise contentString is emptied and result becomes
                        // DecryptionFailed.
                        val plainContent = Crypto.decrypt(
                            Crypto.CryptoType.AES128, key, content?.let { with(StringUtil) { it.toBase64Decode() } })

                        // 데이터 검증
                        if (plainContent != null &&
                            signStr == Crypto.sha256(plainContent)?.let { with(StringUtil) { it.toHexString() } }) {
                            contentString = String(plainContent)
                            return@decrypt    // break 역할, Exception 발생 안됨
                        }

                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    // If getInt throws, the catch below leaves resultCode at -1.
                    if (result.isSuccess) {
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        override val isSuccess: Boolean
            get() = (resultCode == 0)

        /**
         * Compares case-insensitively against "1", "true", "t" and "y"; null or any other value
         * gives false.
         */
        open fun convertProvisionFlagResponse(data: String?): Boolean =
            data?.lowercase() in listOf("1", "true", "t", "y")
    }

    //// Request ////////////////////////////////////////////////////////////////////////////////////

    override fun toCoreRequest(): Request {
        // TIMESTAMP, SIGNATURE를 구하기 위해, Request body를 완성
        jsonBody.putCI()
        // The body is set to plain JSON first because the signature is computed over the
        // unencrypted bytes.
        coreRequest.body = jsonBody.toString().toByteArray()
        // Unix seconds; this one string is sent as the header and also hashed to make the
        // encryption key.
        val ts = "${System.currentTimeMillis() / 1000}"

        // Request body에는, jsonBody를 암호화한 값을 넣어야함
        coreRequest.header.apply {
            put("TIMESTAMP", ts)
            Crypto.sha256(coreRequest.body)?.let { with(StringUtil) { it.toHexString() } }?.let { put("SIGNATURE", it) }
            put("ISCRYPT", "1")
        }
        val key = Crypto.sha256(ts.toByteArray())?.let { with(StringUtil) { it.toHexString() } }
            ?.substring(0..15)?.toByteArray()
        // If encrypt returns null, the body stays as the signed plain JSON.
        Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)
            ?.let { with(StringUtil) { it.toBase64Encode() } }
            ?.let { coreRequest.body = it }

        return super.toCoreRequest()
    }

    /**
     * Does nothing here; each subclass calls it and then builds its own ProvisionResponse subtype
     * from coreResponse.
     */
    override fun toResponse(coreResponse: Response) {
        // Provision Protocol use ProvisionResponse instead of ProtocolResponse
    }
}
