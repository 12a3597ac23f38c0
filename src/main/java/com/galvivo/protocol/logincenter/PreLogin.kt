/*
 * Pre-login request that sends only the base body to the pre-login URL. Its response reads vid,
 * platform and uid from the decrypted content.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

internal class PreLogin : LoginCenter() {

  /**
   * Set only in toResponse, so reading it earlier throws.
   */
  lateinit var response: PreLoginResponse
    private set

  internal override fun toCoreRequest(): Request {
    coreRequest.url = UrlManager.LoginCenter.preLogin
    return super.toCoreRequest()
  }

  internal override fun toResponse(coreResponse: Response) {
    super.toResponse(coreResponse)
    response = PreLoginResponse(coreResponse)
  }

  class PreLoginResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {

    var vid = ""
    var platform = ""
    var uid = ""

    /**
     * Runs after the base init, so errno and contentJSONObject are already set; on failure, or for
     * absent keys, the three fields stay empty.
     */
    init {
      if (isSuccess) {
        try {
          vid = contentJSONObject.optString("vid")
          platform = contentJSONObject.optString("platform")
          uid = contentJSONObject.optString("uid")

        } catch (e: Exception) {
          Logger.protocolLog(e.toString(), Logger.LogType.Warning)
          errno = -1
          error = "[Exception] $e"
        }
      }
    }
  }
}
