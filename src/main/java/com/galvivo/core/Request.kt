package com.galvivo.core

/**
 * One HTTP request of the platform protocol: where it goes, its headers and its body.
 */
open class Request(
    var url: String = "",
    var header: MutableMap<String, String> = mutableMapOf(),
    var body: ByteArray = ByteArray(0),
    var contentType: ContentType = ContentType.JSON
) {
    var printNetworkLog: Boolean = true

    enum class ContentType(val value: String) {
        JSON("application/json"),
        TEXT_PLAIN("text/plain")
    }
}
