package com.galvivo.push

/** Property keys of the push module. */
object PushKeys {
    /** The device's FCM registration token. */
    const val REGID_FCM = "push.regid_fcm"
    const val SENDER_IDS = "push.sender_ids"
    const val RECEIVED_PUSH = "push.received_push"
    const val BADGE = "push.badge"
    const val NOTICE_IDS = "push.notice_ids"
}
