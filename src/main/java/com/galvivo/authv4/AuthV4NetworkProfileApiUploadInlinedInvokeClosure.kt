package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.profileapi.Upload

/**
 * Factory for a fresh Upload request, built reflectively through its no-arg constructor.
 */
object AuthV4NetworkProfileApiUploadInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke() : ProtocolRequest = Upload::class.java.getDeclaredConstructor().newInstance()
}
