package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.profileapi.UploadFile

/**
 * Factory for a fresh UploadFile request, built reflectively through its no-arg constructor.
 */
object AuthV4NetworkProfileApiUploadFileInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke() : ProtocolRequest = UploadFile::class.java.getDeclaredConstructor().newInstance()
}
