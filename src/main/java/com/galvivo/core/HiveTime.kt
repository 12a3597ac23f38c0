package com.galvivo.core

import java.sql.Timestamp

/**
 * The server's time as first seen in a response's Date header.
 */
object HiveTime {
    var isSetBaseTime = false
        private set

    var baseTime: Timestamp = Timestamp(0)
        set(value) {
            field = value
            isSetBaseTime = true
        }
}
