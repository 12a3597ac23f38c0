/*
 * Logout request that adds vid and sessionkey to the base body and targets the logout URL. After
 * the call it wraps the reply in LogoutResponse, which adds nothing to the base parsing.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Logout : LoginCenter() {

  init {
    jsonBody.put(HiveKeys.KEY_vid)
    jsonBody.put(HiveKeys.KEY_sessionkey)
  }

  /**
   * Set only in toResponse, so reading it before a reply arrives throws.
   */
  lateinit var response: LogoutResponse
    private set

  internal override fun toCoreRequest(): Request {
    coreRequest.url = UrlManager.LoginCenter.logout
    return super.toCoreRequest()
  }

  internal override fun toResponse(coreResponse: Response) {
    super.toResponse(coreResponse)
    response = LogoutResponse(coreResponse)
  }

  class LogoutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {}
}
