package com.galvivo.core

import java.util.UUID

/**
 * Groups the network requests of one sign-in session for the network log: each request gets the
 * session's id and its index within the session.
 */
object NetworkSessionDelimiter {
    var sessionGuid: String = UUID.randomUUID().toString()
        private set

    private var index = 0

    @Synchronized
    fun nextIndex(): Int = ++index

    /** Starts a new session. */
    @Synchronized
    fun reset() {
        sessionGuid = UUID.randomUUID().toString()
        index = 0
    }
}
