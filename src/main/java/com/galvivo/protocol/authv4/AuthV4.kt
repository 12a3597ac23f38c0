/*
 * Forms the base for the encrypted auth requests and their replies. Subclasses fill jsonBody and
 * set the URL, then call toCoreRequest here, which adds common keys, signs the plaintext body with
 * a SHA-256 hex digest, encrypts it with an AES-128 key derived from the current timestamp and
 * Base64-encodes it. AuthV4Response reverses this with the reply's TIMESTAMP and SIGNATURE headers
 * before parsing result_code. toResponse is a no-op here, so each subclass builds its own response
 * type.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.StringUtil.toHexString
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import java.util.Locale

open class AuthV4 : ProtocolRequest() {
    open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 whenever the transport fails, decryption or the signature check fails, or
         * result_code cannot be read, so isSuccess is then false.
         */
        var resultCode = -1
        var resultMsg = ""

        /**  logic for checking various response */
        override val isSuccess: Boolean
            get() = resultCode == 0 ||
                resultCode == 2100 ||
                resultCode == 2300

        //blacklist
        private var isSetBlacklistData = false
        /**
         * The block fields keep these defaults until setBlacklistData has parsed the data object.
         */
        var blockTitle = ""
        var blockMsg = ""
        var blockHtmlMsg = ""
        var blockUrl = ""
        var blockAction = 2
        var remainingTime = -1
        var remainingTimeMsg = ""
        var blockButton = ""
        var blockCustomerButton = ""
        var blockCustomerLink = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    //Decrypt response
                    val timestamp = coreResponse.header["TIMESTAMP"] as String?
                    val signature = coreResponse.header["SIGNATURE"] as String?

                    val timestampHexStr = Crypto.sha256(timestamp?.toByteArray())?.toHexString()
                    // A SHA-256 hex digest has 64 characters, and its first 16 become 16 ASCII
                    // bytes, the 128-bit key that AES128 needs. Hashing the same timestamp string
                    // always yields the same key.
                    val key = timestampHexStr?.substring(0, 16)?.toByteArray()

                    val encryptedResposeContent = content?.toBase64Decode()
                    val decryptedResponseContent = Crypto.decrypt(Crypto.CryptoType.AES128, key, encryptedResposeContent)

                    // The signature is the SHA-256 hex of the plaintext, which matches how
                    // toCoreRequest signs the request body; a missing header or a null decryption
                    // lands in the failure branch.
                    if (decryptedResponseContent != null &&
                        Crypto.sha256(decryptedResponseContent)?.toHexString() == signature
                    ) {
                        contentString = String(decryptedResponseContent)
                    } else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    // getInt throws when result_code is missing or not a number, and the catch
                    // below turns that into -1.
                    if (result.isSuccess) {
                        //Common steps for response parsing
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

        /** Returns whether there is any block data in the response. The response must call this function before using the blacklist data. */
        fun setBlacklistData(): Boolean {
            // Parsing happens once; later calls return true straight away without rereading the
            // JSON.
            if (isSetBlacklistData == true) return true

            // isNull is true both for a missing key and for an explicit JSON null.
            if (contentJSONObject.isNull("data")) {
                isSetBlacklistData = false
                return false
            }

            try {
                val blockData = contentJSONObject.getJSONObject("data")
                blockTitle = blockData.optString("block_category_title")
                blockMsg = blockData.optString("block_msg")
                blockHtmlMsg = blockData.optString("block_html_msg")
                blockUrl = blockData.optString("block_category_url")
                blockAction = blockData.optInt("block_category_action", 2)
                remainingTime = blockData.optInt("remaining_time", -1)
                remainingTimeMsg = blockData.optString("remaining_time_msg", "")
                blockButton = blockData.optString("block_button")
                blockCustomerButton = blockData.optString("customerButton")
                blockCustomerLink = blockData.optString("customerLink")

                //Set default values if blockButton is not specified in json data
                if (blockButton.isBlank()) {
                    var okButtonText = HiveCoreInitializer.initContext.resources.getString(android.R.string.ok)
                    // A blank system string falls back to OK; otherwise the label is uppercased
                    // with Locale.US, so the result does not depend on the device locale.
                    okButtonText = if (okButtonText.isBlank()) "OK" else okButtonText.uppercase(Locale.US)
                    blockButton = okButtonText
                }

                //Build a blank HTML block message from the block message, turning its line breaks into <br>
                if (blockHtmlMsg.isBlank()) {
                    // For example, "Line one\nLine two" becomes "Line one<br>Line two".
                    blockHtmlMsg = blockMsg.replace("\n", "<br>")
                }

                isSetBlacklistData = true
                return true
            } catch (e: Exception) {
                Logger.protocolLog("invalid blacklist data: " + e, Logger.LogType.Warning)
                isSetBlacklistData = false
                return true //a parsing failure is not reported as missing block data
            }
        }
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        jsonBody.put(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)

        // The body is fixed here, before encryption, so the signature below covers the plaintext
        // JSON including the common keys just added.
        coreRequest.body = jsonBody.toString().toByteArray()

        //encrypt request
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // Seconds since the epoch, sent as text so the key below can be derived again from this
        // header value.
        coreRequest.header["TIMESTAMP"] = timestamp
        Crypto.sha256(coreRequest.body)?.toHexString()?.let {
            coreRequest.header["SIGNATURE"] = it
        }
        coreRequest.header["ISCRYPT"] = "1"

        val timestampHexStr = Crypto.sha256(timestamp.toByteArray())?.toHexString()
        val key = timestampHexStr?.substring(0, 16)?.toByteArray()

        val encryptedRequestBody = Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)

        encryptedRequestBody?.toBase64Encode()?.let {
            // The Base64 text replaces the plaintext body only when encryption returned bytes.
            coreRequest.body = it
        }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // ignore, use specific method for each child class.
    }
}
