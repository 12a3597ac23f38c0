/*
 * Passes an UploadFile's response, converted to a ResultAPI, to the callback along with the
 * request object.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.profileapi.UploadFile

internal class AuthV4NetworkProfileApiUploadFileClosure(private val callback : (ResultAPI, UploadFile) -> Unit) : (UploadFile) -> Unit {
    override fun invoke(it: UploadFile) { callback(AuthV4Network.toResultAPI(it.response),it) }
}
