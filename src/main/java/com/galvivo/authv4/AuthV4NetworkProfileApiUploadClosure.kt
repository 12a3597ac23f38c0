/*
 * Hands the ResultAPI converted from an Upload's response to the callback, together with the
 * Upload itself.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.profileapi.Upload

internal class AuthV4NetworkProfileApiUploadClosure(private val callback: (ResultAPI, Upload) -> Unit) : (Upload) -> Unit {
    override fun invoke(it: Upload) { callback(AuthV4Network.toResultAPI(it.response),it) }
}
