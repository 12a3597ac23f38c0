package com.galvivo.protocol

import com.galvivo.core.Response
import org.json.JSONObject

/**
 * The server's answer to a ProtocolRequest. contentString is the body as text (a family that
 * decrypts the body replaces it); contentJSONObject is that text as JSON, empty when it is not JSON.
 */
open class ProtocolResponse(coreResponse: Response) : Response(coreResponse) {
    var contentString: String = content?.let { String(it, Charsets.UTF_8) } ?: ""

    val contentJSONObject: JSONObject
        get() = runCatching { JSONObject(contentString) }.getOrDefault(JSONObject())

    /** Why the call failed: the transport's message, else the server's error text. */
    val reason: String
        get() = if (result.isSuccess) contentJSONObject.optString("error") else result.message
}
