/*
 * Holds one HTTP exchange's outcome: status code, headers, body bytes, the originating request and
 * its Result, plus latency and session fields. The logContent accessor renders the body for logs.
 * If the body parses as a JSON object it is shown indented; otherwise it is shown as raw UTF-8
 * text. The first assignment to logContent prints the whole response through toString, which
 * itself reads logContent, so the newly set value appears in that log line. The secondary
 * constructor copies another response's data and timing fields.
 */
package com.galvivo.core

import kotlin.text.Charsets

import org.json.JSONObject

open class Response(
    var httpStatusCode: Int = 0,
    var header: Map<String, String> = mutableMapOf(),
    var content: ByteArray? = null,
    var request: Request,
    var result: Result
) {
    var connectLatency: Long = -1L
    var transportLatency: Long = -1L
    var responseLatency: Long = -1L

    var networkType: String = "unknown"
    var sessionGuid: String = ""
    var sessionIndex: Int = 0


    // Without an explicit value, falls back to the content, pretty-printed when it is JSON.
    // The response is logged once, on the first assignment.
    var logContent: String? = null
        get() = if (field.isNullOrBlank()) {
            // A null body makes the getter return null. A blank or whitespace-only field is
            // treated the same as unset.
            content?.let { contentByteArray ->
                try {
                    // JSONObject accepts only an object, so a JSON array or plain text throws and
                    // falls through to the raw string below; toString(4) indents by four spaces.
                    JSONObject(
                        String(
                            contentByteArray,
                            Charsets.UTF_8
                        )
                    ).toString(4)
                } catch (throwable: Exception) {
                    String(
                        contentByteArray,
                        Charsets.UTF_8
                    )
                }
            }
        } else {
            field
        }
        set(value) {
            // The field is stored before logging so the toString call below shows the new value.
            field = value
            if (isPrintedLogContent.not()) {
                if (request.printNetworkLog) {
                    Logger.coreLog("Network [${request.hashCode()}] network response. $this")
                }

                // The flag is set even when printNetworkLog is false, so enabling printing later
                // never logs this response.
                isPrintedLogContent = true
            }
        }

    /**
     * The header map and content array are passed as the same references, not duplicated. The
     * logContent field and the printed flag start fresh, so the copy can log once on its own.
     */
    constructor(response: Response) : this(
        response.httpStatusCode,
        response.header,
        response.content,
        response.request,
        response.result
    ) {
        this.connectLatency = response.connectLatency
        this.transportLatency = response.transportLatency
        this.responseLatency = response.responseLatency

        this.networkType = response.networkType
        this.sessionGuid = response.sessionGuid
        this.sessionIndex = response.sessionIndex
    }

    private var isPrintedLogContent: Boolean = false

    /**
     * Open so subclasses can redefine success; isFailure follows whatever isSuccess returns.
     */
    open val isSuccess: Boolean
        get() = result.isSuccess

    open val isFailure: Boolean
        get() = isSuccess.not()


    override fun toString(): String {
        val headerBuffer = StringBuffer()
        header.apply {
            // The first header gets no prefix, and each later one starts on a new line indented
            // nine spaces to sit under "header = ". For example, {a=1, b=2} gives "a=[1]\n
            // b=[2]".
            var headerPositionForLogZero = true
            this.forEach { (key, value) ->
                headerBuffer.append(
                    "${if (headerPositionForLogZero) {
                        headerPositionForLogZero = false
                        ""
                    } else {
                        "\n         "
                    }}$key=[$value]"
                )
            }
        }

        return "\n" +
                "\n  [Response] : " +
                "\nurl = ${request.url}" +
                "\nresult = $result" +
                "\nsessionGuid = $sessionGuid" +
                "\nsessionIndex = $sessionIndex" +
                "\nhttpStatusCode = $httpStatusCode" +
                "\nheader = $headerBuffer" +
                "\nhuman readable content = \n${logContent}" +
                "\n"
    }
}
