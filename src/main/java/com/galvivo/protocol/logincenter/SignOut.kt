/*
 * Sign-out request that adds vid and sessionkey to the base body and targets the sign-out URL. It
 * wraps the reply in SignOutResponse, which keeps only the base parsing.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class SignOut : LoginCenter() {

  init {
    // appid and did are also put by LoginCenter's init, which runs before this block.
    jsonBody.put(HiveKeys.KEY_appid)
    jsonBody.put(HiveKeys.KEY_did)
    jsonBody.put(HiveKeys.KEY_vid)
    jsonBody.put(HiveKeys.KEY_sessionkey)
  }

  /**
   * Set only in toResponse, so reading it earlier throws.
   */
  lateinit var response: SignOutResponse
    private set

  internal override fun toCoreRequest(): Request {
    coreRequest.url = UrlManager.LoginCenter.signOut
    return super.toCoreRequest()
  }

  internal override fun toResponse(coreResponse: Response) {
    super.toResponse(coreResponse)
    response = SignOutResponse(coreResponse)
  }

  class SignOutResponse(coreResponse: Response) : LoginCenterResponse(coreResponse) {}
}
