/*
 * Base for the other social requests. toCoreRequest encodes jsonBody according to requestType and
 * then passes the request to ProtocolRequest, after a subclass has set the URL. Type 1
 * RSA-encrypts the JSON with publicKey and sends it Base64 encoded. Every other value adds the
 * putCI fields and sends plain UTF-8 JSON. Replies are judged by error_code.
 */
package com.galvivo.protocol.socialotherapi

import android.util.Base64
import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class SocialOtherApi() : ProtocolRequest() {

    /**
     * 0 is the default, so requests that never set it take the plain JSON branch. Only 1 selects
     * encryption.
     */
    var requestType : Int = 0
    /**
     * Read only when requestType is 1. Its bytes are passed to encrypt as the RSA key.
     */
    var publicKey   : String = ""

    override fun toCoreRequest(): Request {
        when(requestType){
            1 -> {
                // RSA-encrypted body; an empty body is sent if encryption fails
                coreRequest.header.put("Accept", Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                try {
                    // putCI is not called on this path, so the encrypted JSON holds only the
                    // fields that were put into jsonBody before this call.
                    val body = Crypto.encrypt(
                        Crypto.CryptoType.RSA,
                        publicKey.toByteArray(),
                        jsonBody.toString().toByteArray(),
                        Crypto.BlockType.None,
                        Crypto.PaddingType.PKCS1Padding
                    )
                    // A null result from encrypt is turned into an exception so it reaches the
                    // same empty-body fallback as other failures. On success the body is Base64
                    // without line wraps.
                    coreRequest.body = body?.let { with(StringUtil) { it.toBase64Encode(Base64.NO_WRAP) } } ?: throw Exception("Encrypt failed.")
                }
                catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    coreRequest.body = ByteArray(0)
                }
            }
            2 -> {
                jsonBody.putCI()
                coreRequest.header.put("Accept",         Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body        = jsonBody.toString().toByteArray(charset = Charsets.UTF_8)
            }
            else -> {
                jsonBody.putCI()
                coreRequest.header.put("Accept",         Request.ContentType.JSON.value)
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body        = jsonBody.toString().toByteArray(charset = Charsets.UTF_8)
            }
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) { }

    open class SocialOtherApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var errorCode: Int = -1
        var errorMsg : String = ""

        init {
            try {
                if(coreResponse.isSuccess) {
                    // A missing or non-numeric error_code makes getInt throw, and the catch leaves
                    // errorCode at -1.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg  = contentJSONObject.optString("error_msg" )
                }
            }
            catch (exception: Exception){
                Logger.protocolLog("$exception", Logger.LogType.Warning)
                errorCode      = -1
                errorMsg       = "[Exception] $exception"
            }
        }

        /**
         * Success means error_code 0. A failed transport leaves -1 and so reports false.
         */
        override val isSuccess: Boolean get() {
            return errorCode == 0
        }
    }
}
