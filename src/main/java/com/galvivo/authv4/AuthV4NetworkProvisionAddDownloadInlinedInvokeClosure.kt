package com.galvivo.authv4

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.provision.AddDownload

/**
 * Factory for a fresh AddDownload request, built reflectively through its no-arg constructor.
 */
object AuthV4NetworkProvisionAddDownloadInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke() : ProtocolRequest = AddDownload::class.java.getDeclaredConstructor().newInstance()
}
