package com.galvivo.push.local

import com.galvivo.Push
import java.io.Serializable

/**
 * One scheduled local push: when it was registered (the device's elapsed time and the wall-clock
 * time) and how long after that it fires, with what it shows.
 */
class PushResource(
    val packageName: String,
    val elapsedRealtime: Long,
    val triggerAtTime: Long,
    val ms: Long
) : Serializable {
    var data: Push.LocalPush = Push.LocalPush()

    val noticeID: Int
        get() = data.noticeID

    /** The wall-clock time the push is due at. */
    val dueAt: Long
        get() = triggerAtTime + ms

    companion object {
        private const val serialVersionUID = 1L
    }
}
