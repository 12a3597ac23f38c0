package com.galvivo.push

/** Property keys of the push module. */
object PushKeys {
    /** The device's FCM registration token. */
    const val REGID_FCM = "push.regid_fcm"
    /** The FCM sender ids the server gave, comma-separated. */
    const val SENDER_IDS = "push.sender_ids"
    /** The remote push the player opened last, as JSON. */
    const val RECEIVED_PUSH = "push.received_push"
    /** How many remote pushes arrived since the player last opened one. */
    const val BADGE = "push.badge"
    /** The notices of the remote pushes on show, comma-separated. */
    const val NOTICE_IDS = "push.notice_ids"
}
