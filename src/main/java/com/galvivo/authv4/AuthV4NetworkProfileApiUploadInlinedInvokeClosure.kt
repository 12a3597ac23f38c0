/*
 * Creates a new Upload per call by reflecting on its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.profileapi.Upload

object AuthV4NetworkProfileApiUploadInlinedInvokeClosure : () -> Upload {
    override fun invoke(): Upload = Upload::class.java.getDeclaredConstructor().newInstance()
}
