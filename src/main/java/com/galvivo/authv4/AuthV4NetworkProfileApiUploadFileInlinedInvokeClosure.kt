/*
 * Builds a new UploadFile on each call through its no-argument constructor, via reflection.
 */
package com.galvivo.authv4

import com.galvivo.protocol.profileapi.UploadFile

object AuthV4NetworkProfileApiUploadFileInlinedInvokeClosure : () -> UploadFile {
    override fun invoke(): UploadFile = UploadFile::class.java.getDeclaredConstructor().newInstance()
}
