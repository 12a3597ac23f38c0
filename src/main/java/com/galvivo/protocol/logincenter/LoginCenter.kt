/*
 * Base request and response for the login-center endpoints. Subclasses add body keys in their init
 * blocks and set the URL before calling this toCoreRequest, which serializes, hashes and
 * AES-encrypts the JSON body. Each subclass's toResponse builds a LoginCenterResponse subclass.
 * That class decrypts the content with a key taken from the response Timestamp header, checks it
 * against the Hash header, then reads errno, error and an optional block object.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class LoginCenter : ProtocolRequest() {

  /**
   * The superclass init runs first, so these keys are in place before any subclass init block adds
   * its own.
   */
  init {

    jsonBody.put(HiveKeys.KEY_appid)

    jsonBody.put(HiveKeys.KEY_did

    )
    jsonBody.put(HiveKeys.KEY_game_language)
    jsonBody.put(HiveKeys.KEY_hive_country)

    jsonBody.put(HiveKeys.KEY_timezone)
  }

  internal override fun toCoreRequest(): Request {

    // Runs before serialization, so whatever it adds to jsonBody is covered by the Hash header and
    // the encryption.
    jsonBody.putCI()

    coreRequest.body = jsonBody.toString().toByteArray()
    // Seconds as a decimal string, e.g. 12345678 ms becomes "12345"; this string is both the
    // Timestamp header and the seed of the AES key.
    val timestamp = (System.currentTimeMillis() / 1000).toString()
    coreRequest.header["Timestamp"] = timestamp
    with(StringUtil) {
      // Hash is the SHA-1 hex of the plaintext body, taken before encryption replaces it.
      Crypto.sha1(coreRequest.body)?.toHexString()?.let { coreRequest.header["Hash"] = it }
    }

    // AES key: first 16 hex characters of the SHA-1 of the timestamp
    val trimmed16Bytes = with(StringUtil) {
      // SHA-1 hex is 40 characters long, so taking 16 of them as ASCII bytes gives the 16-byte
      // AES-128 key.
      Crypto.sha1(timestamp.toByteArray())?.toHexString()
          ?.substring(0, 16)?.toByteArray()
    }
    val aes = Crypto.encrypt(Crypto.CryptoType.AES128, trimmed16Bytes, coreRequest.body)
    with(StringUtil) { aes?.toBase64Encode() }?.let { coreRequest.body = it }

    // Called last, so the parent sees the final encrypted body and both headers.
    return super.toCoreRequest()
  }


  /**
   * Empty; subclasses call it and then build their own response from coreResponse.
   */
  internal override fun toResponse(coreResponse: Response) {
  }

  open class LoginCenterResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

    /**
     * Stays -1 when the core response failed or parsing threw, and isSuccess is then false.
     */
    var errno: Int = -1 // -1 -> Exception
    var error = ""

    /**
     * These block fields are filled only when errno is 2000 and the content holds a block object.
     */
    var block_title = ""
    var block_message = ""
    var block_html_message = ""
    var block_button = ""
    var block_action = -1
    var block_customerButton = ""
    var block_customerLink = ""

    init {
      try {
        if (coreResponse.isSuccess) {

          val timestamp = coreResponse.header["Timestamp"]

          // AES key: first 16 hex characters of the SHA-1 of the timestamp
          val trimmed16Bytes = with(StringUtil) {
            // Same key derivation as on the request side, but seeded from the response's Timestamp
            // header.
            Crypto.sha1(timestamp?.toByteArray())?.toHexString()
                ?.substring(0, 16)?.toByteArray()
          }
          val aes = Crypto.decrypt(
              Crypto.CryptoType.AES128, trimmed16Bytes, with(StringUtil) {
              content?.toBase64Decode()
          }
          )

          val hash = coreResponse.header["Hash"]
          // Content is kept only when decryption returned bytes whose SHA-1 hex equals the Hash
          // header; otherwise result becomes DecryptionFailed and errno parsing below is skipped.
          if (aes != null && hash == with(StringUtil) { Crypto.sha1(aes)?.toHexString() }) {
            contentString = String(aes)
          } else {
            contentString = ""
            result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
          }

          if (result.isSuccess) {

            // getInt throws when errno is absent, and the catch turns that into errno -1.
            errno = contentJSONObject.getInt("errno")
            error = contentJSONObject.optString("error")

            if (errno == 2000) {
              val block = contentJSONObject.optJSONObject(
                  "block"
              )
              if (block != null) {
                block_title = block.optString("title")
                block_message = block.optString("message")
                block_html_message = block.optString("html_message")
                block_button = block.optString("button")
                // These three use throwing getters, so a block missing any of them sends the whole
                // response to the catch, while the optString fields default to empty.
                block_action = block.getInt("action")
                block_customerButton = block.getString("customerButton")
                block_customerLink = block.getString("customerLink")
              }
            }
          }
        }

      } catch (e: Exception) {
        Logger.protocolLog(e.toString(), Logger.LogType.Warning)
        errno = -1
        error = "[Exception] $e"
      }
    }

    /**
     * Only errno 0 or 2300 counts as success; 2000 and the failure value -1 do not.
     */
    override val isSuccess: Boolean get() {
      return errno == 0 ||
          errno == 2300
    }
  }
}
