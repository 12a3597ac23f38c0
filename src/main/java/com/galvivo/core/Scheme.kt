/*
 * Splits a URI, or a string parsed as one, into scheme, host, path and a map of query parameters,
 * keeping the full text in url.
 */
package com.galvivo.core

import android.net.Uri

data class Scheme(
    var scheme: String?,
    var host: String?,
    var path: String?,
    var parameter: MutableMap<String, String?> = mutableMapOf(),
    var url: String
) {
    constructor(uri: Uri) : this(
        scheme = uri.scheme,
        host = uri.host,
        path = uri.path,
        url = uri.toString()
    ) {
        // Android's queryParameterNames throws for non-hierarchical URIs such as "mailto:x"; the
        // map then stays empty and only a warning is logged.
        runCatching {
            uri.queryParameterNames
        }.onSuccess { queryParameterNames ->
            queryParameterNames.forEach { parameterName ->
                try {
                    // getQueryParameter returns the first decoded value, so a repeated name keeps
                    // only its first occurrence.
                    parameter[parameterName] = uri.getQueryParameter(parameterName)
                } catch (throwable: Exception) {
                    Logger.w("[Scheme] getQueryParameter Exception : ${throwable}")
                }
            }
        }.onFailure {
            Logger.w("[Scheme] if this isn't a hierarchical URI. Throwable: ${it.message}")
        }
    }

    constructor(stringUrl: String) : this(Uri.parse(stringUrl))
}
