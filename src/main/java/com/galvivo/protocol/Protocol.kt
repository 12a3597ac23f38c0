/*
 * Sends platform requests as POSTs over HttpURLConnection and feeds each answer back into the
 * request object. A Protocol holds one ProtocolRequest from the factory, and setParam and
 * setHeader fill its body and headers. request() has the request build its core Request and passes
 * it to the companion's send. It sends once more after a connection failure or timeout, then calls
 * the request's toResponse. The callback form runs the same path on a shared thread pool. send
 * never throws: a failure becomes a Response carrying a failure Result.
 */
package com.galvivo.protocol

import android.os.Handler
import android.os.Looper
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Sends one ProtocolRequest made by the factory: set its fields and headers, then request() it and
 * read the answer from the request's response. A transport failure is tried once more unless
 * setRetryNetwork(false).
 */
class Protocol<T : ProtocolRequest>(factory: () -> T) {
    val protocolRequest: T = factory()

    /**
     * Read on each request(): true allows one extra send after a NotConnected or Timeout result.
     */
    private var retryNetwork = true

    fun setParam(key: HiveKeys, value: Any?): Protocol<T> = setParam(key.value, value)

    fun setParam(key: String, value: Any?): Protocol<T> {
        // A null value is stored as JSONObject.NULL, so the key still appears in the body and
        // isNull below reports true for it.
        protocolRequest.jsonBody.put(key, value ?: JSONObject.NULL)
        return this
    }

    fun setHeader(key: HiveKeys, value: String?): Protocol<T> {
        // A null header value is skipped, and any value set earlier for the key stays in place.
        if (value != null) protocolRequest.coreRequest.header[key.value] = value
        return this
    }

    fun isNull(key: HiveKeys): Boolean = protocolRequest.jsonBody.isNull(key.value)

    fun setRetryNetwork(retry: Boolean): Protocol<T> {
        retryNetwork = retry
        return this
    }

    /** Sends the request and waits for the answer; call it off the main thread. */
    fun request(): T {
        // toCoreRequest runs once, so a retry resends the very same Request object and body.
        val request = protocolRequest.toCoreRequest()
        var response = send(request)
        // There are at most two sends. An HTTP error status is not retried, because send reports
        // it as Success with the status attached.
        if (retryNetwork && response.result.code in RETRIED) response = send(request)
        // The request object keeps the answer; callers read it from the request's own response
        // field.
        protocolRequest.toResponse(response)
        return protocolRequest
    }

    /** Sends the request on a network thread; the handler gets the answered request on the main thread. */
    fun request(responseHandler: (T) -> Unit) {
        // The blocking request() runs on a pool thread, so the caller's thread never waits on the
        // network.
        executor.execute {
            val answered = request()
            mainHandler.post { responseHandler(answered) }
        }
    }

    companion object {
        private val RETRIED = setOf(Result.Code.NotConnected, Result.Code.Timeout)
        /**
         * A cached pool gives each waiting call an idle or new thread, so concurrent requests do
         * not queue behind one another.
         */
        private val executor = Executors.newCachedThreadPool()
        /**
         * Created on first use and bound to the main looper, so every callback runs on the UI
         * thread.
         */
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        internal fun send(request: Request): Response {
            val started = System.currentTimeMillis()
            val response = try {
                val connection = URL(request.url).openConnection() as HttpURLConnection
                try {
                    // The configured values are in seconds; a value of 10 becomes 10000 ms.
                    connection.connectTimeout = Configuration.connectTimeoutSeconds * 1000
                    connection.readTimeout = Configuration.readTimeoutSeconds * 1000
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    val body = request.body
                    // A known length, so that only this class decides whether a request is sent again.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.setRequestProperty("Content-Type", "${request.contentType.value}; charset=utf-8")
                    request.header.forEach { (key, value) -> connection.setRequestProperty(key, value) }
                    connection.outputStream.use { it.write(body) }
                    val status = connection.responseCode
                    val connected = System.currentTimeMillis()
                    // From status 400 up the body comes from errorStream, which may be null, and
                    // content is then null.
                    val content = (if (status >= 400) connection.errorStream else connection.inputStream)?.use { it.readBytes() }
                    // HttpURLConnection lists the status line under a null key. Repeated headers
                    // are joined, so two Set-Cookie values become one comma-separated string.
                    val header = connection.headerFields
                        .filterKeys { it != null }
                        .mapValues { (_, values) -> values.joinToString(",") }
                    // The transport worked, so Result is Success even for a 404 or 500; the HTTP
                    // code travels in the status.
                    Response(status, header, content, request, Result(Result.Code.Success)).apply {
                        // connectLatency covers connecting, writing the body and waiting for the
                        // status; transportLatency covers reading the body and headers.
                        connectLatency = connected - started
                        transportLatency = System.currentTimeMillis() - connected
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: SocketTimeoutException) {
                Response(request = request, result = Result(Result.Code.Timeout, e.toString()))
            } catch (e: IOException) {
                // This also catches a malformed URL, since MalformedURLException is an
                // IOException, and request() retries NotConnected.
                Response(request = request, result = Result(Result.Code.NotConnected, e.toString()))
            } catch (e: Exception) {
                // Any other exception lands here, such as a ClassCastException when the URL does
                // not open an HTTP connection.
                Response(request = request, result = Result(Result.Code.InvalidParameters, e.toString()))
            }
            response.responseLatency = System.currentTimeMillis() - started
            // If reading the network type throws, the response records "unknown".
            response.networkType = runCatching { Platform.readNetworkType() }.getOrDefault("unknown")
            response.sessionGuid = NetworkSessionDelimiter.sessionGuid
            // Each send takes a new index, so a retried request uses two.
            response.sessionIndex = NetworkSessionDelimiter.nextIndex()
            response.logContent = null
            if (response.result.isFailure) Logger.protocolLog("${request.url} ${response.result}", Logger.LogType.Warning)
            return response
        }
    }
}

/** A Protocol for requests of type T, made through T's no-argument constructor. */
inline fun <reified T : ProtocolRequest> Protocol(): Protocol<T> =
    Protocol { T::class.java.getDeclaredConstructor().newInstance() }
