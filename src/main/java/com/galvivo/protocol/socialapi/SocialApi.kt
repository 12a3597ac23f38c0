/*
 * Builds the shared request and response layer for the social endpoints: each subclass sets the
 * URL and then calls toCoreRequest here, which encodes jsonBody according to requestType before
 * handing off to ProtocolRequest. Every subclass response inherits one success test based on the
 * body's error_code.
 */
package com.galvivo.protocol.socialapi

import android.util.Base64
import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * Social Api
 */
open class SocialApi() : ProtocolRequest() {

    /**
     * Success depends only on error_code in the body, not on the transport: a failed core response
     * leaves errorCode at -1 and errorMsg empty, so isSuccess is false.
     */
    open class SocialApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var errorCode: Int = -1

        override val isSuccess: Boolean
            get() = errorCode == 0

        var errorMsg = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when error_code is missing or not numeric, and the catch turns
                    // that into -1; error_msg is optional and becomes an empty string when absent.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // parsing failed.
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }
    }

    internal override fun toCoreRequest(): Request {
        when (requestType) {
            // The whole JSON body is RSA-encrypted under publicKey with PKCS1 padding, then
            // Base64-encoded without line breaks; putCI is applied only in the plain branches, not
            // here.
            1 -> {
                // Encrypt Json body
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                coreRequest.body = try {
                    val encryptJsonBody: ByteArray? = Crypto.encrypt(Crypto.CryptoType.RSA,
                            publicKey.toByteArray(), jsonBody.toString().toByteArray(),
                            Crypto.BlockType.None, Crypto.PaddingType.PKCS1Padding)

                    // A null from encrypt skips the encoding step, and the next line raises a null
                    // from either stage, so the catch handles both.
                    val base64Encoded: ByteArray? = encryptJsonBody?.let { with(StringUtil) { it.toBase64Encode(Base64.NO_WRAP) } }

                    base64Encoded ?: throw Exception("Encrypt failed.")
                } catch (e: Exception) {
                    // As SocialOtherApi does, an empty body goes out and the server's answer decides.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    ByteArray(0)
                }
            }

            2 -> {
                // Plain Json Body
                (jsonBody).putCI()
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                coreRequest.body = jsonBody.toString().toByteArray()
            }

            else -> {
                // Plain Json Body
                (jsonBody).putCI()
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                coreRequest.body = jsonBody.toString().toByteArray()
            }
        }
        return super.toCoreRequest()
    }

    /**
     * Left empty so subclasses can call super and then build their own typed response.
     */
    internal override fun toResponse(coreResponse: Response) {
        // nothing to do here in base class request.
    }

    /**
     * A value of 1 selects the encrypted body; 0 (the default), 2 and any other value send plain
     * JSON.
     */
    var requestType = 0
    var subPath = ""
    var publicKey = ""
}
