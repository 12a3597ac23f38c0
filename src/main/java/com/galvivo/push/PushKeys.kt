package com.galvivo.push

/** Property keys of the push module. */
object PushKeys {
    /** The device's FCM registration token. */
    const val REGID_FCM = "push.regid_fcm"
}
