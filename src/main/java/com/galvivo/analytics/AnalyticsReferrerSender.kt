package com.galvivo.analytics

import com.galvivo.base.Property

/**
 * Where the game was installed from (the install referrer), as kept on the device; null while
 * none was received.
 */
object AnalyticsReferrerSender {
    const val REFERRER_KEY = "analytics.referrer"

    val referrer: String?
        get() = Property.INSTANCE.getValue(REFERRER_KEY)
}
