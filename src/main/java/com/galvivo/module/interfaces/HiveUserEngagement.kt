package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule
import org.json.JSONObject

/** The module that handles engagement links (coupons, events) that bring a player back. */
interface HiveUserEngagement : HiveModule {
    /** Adds the pending engagement event's parameters to a web page's request. */
    fun appendEventQueryParameters(json: JSONObject)

    fun setEngagementListener(listener: UserEngagementListener?)

    /** Told of the engagement events the module handles (the game's part). */
    interface UserEngagementListener
}
