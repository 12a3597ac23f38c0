package com.galvivo.protocol

import com.galvivo.core.Request
import com.galvivo.core.Response
import org.json.JSONObject

/**
 * One request of the platform protocol. A request declares its fields in jsonBody, names its URL
 * and encodes its body in toCoreRequest, and reads the server's answer into its response in
 * toResponse.
 */
open class ProtocolRequest {
    val jsonBody = JSONObject()
    val coreRequest = Request()

    /** The request as it goes on the wire; a family that encodes its body sets it before this. */
    internal open fun toCoreRequest(): Request {
        if (coreRequest.body.isEmpty()) coreRequest.body = jsonBody.toString().toByteArray()
        return coreRequest
    }

    internal open fun toResponse(coreResponse: Response) {}
}
