/*
 * Update request that adds vid, sessionkey, platform, uid, token and update_vid to the base body
 * and targets the update URL. A successful reply yields a new vid and sessionkey.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Update : LoginCenter() {

  init {
    jsonBody.put(HiveKeys.KEY_vid)
    jsonBody.put(HiveKeys.KEY_sessionkey)
    jsonBody.put(HiveKeys.KEY_platform)
    jsonBody.put(HiveKeys.KEY_uid)
    jsonBody.put(HiveKeys.KEY_token)

    jsonBody.put(HiveKeys.KEY_update_vid)
  }

  /**
   * Set only in toResponse, so reading it earlier throws.
   */
  lateinit var response: UpdateResponse
    private set

  internal override fun toCoreRequest(): Request {
    coreRequest.url = UrlManager.LoginCenter.update
    return super.toCoreRequest()
  }

  internal override fun toResponse(coreResponse: Response) {
    super.toResponse(coreResponse)
    response = UpdateResponse(coreResponse)
  }

  class UpdateResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {

    var accountVid = ""
    var accountSessionkey = ""

    /**
     * Runs after the base init has set errno; the reply's vid and sessionkey land here only on
     * success and stay empty otherwise or when absent.
     */
    init {
      if (isSuccess) {
        try {
          accountVid = contentJSONObject.optString("vid")
          accountSessionkey = contentJSONObject.optString("sessionkey")

        } catch (e: Exception) {
          Logger.protocolLog(e.toString(), Logger.LogType.Warning)
          errno = -1
          error = "[Exception] $e"
        }
      }
    }
  }
}
