/*
 * Returns a newly constructed AddDownload each time, using reflection on its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.provision.AddDownload

object AuthV4NetworkProvisionAddDownloadInlinedInvokeClosure : () -> AddDownload {
    override fun invoke(): AddDownload = AddDownload::class.java.getDeclaredConstructor().newInstance()
}
