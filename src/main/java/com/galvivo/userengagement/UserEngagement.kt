package com.galvivo.userengagement

import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.protocol.Protocol
import org.json.JSONObject

/**
 * Adds the pending engagement event's parameters to [target]: the user engagement module, when it
 * is installed, writes them over a copy of [source]'s body. Without the module nothing is added.
 */
fun appendQueryParameters(target: Protocol<*>, source: Protocol<*>) {
    val userEngagement = HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement ?: return
    val json = JSONObject(source.protocolRequest.jsonBody.toString())
    userEngagement.appendEventQueryParameters(json)
    json.keys().forEach { key -> target.setParam(key, json.opt(key)) }
}
