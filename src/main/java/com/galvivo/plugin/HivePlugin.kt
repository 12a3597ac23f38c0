package com.galvivo.plugin

import com.galvivo.ResultAPI
import jp.jallatix.plugin.android.fantomPlugin.UnityCallback
import org.json.JSONObject

/**
 * The engine's single entry to the SDK. A call is one JSON object: "class" (the bridge class),
 * "method", "target" (the engine object that gets the answer) and the method's own parameters.
 * Calls that answer at once return their JSON; the others answer later through the engine.
 */
object HivePlugin {
    /** Answers reach the engine object's "callEngine" method. */
    const val ENGINE_METHOD = "callEngine"

    private val callEngine = ICallEngine { targetObject, json ->
        UnityCallback(targetObject, ENGINE_METHOD, json).invoke()
    }

    private val logger = Logger(callEngine)
    private val auth = Auth(callEngine)
    private val authV4 = AuthV4(callEngine)
    private val authV4Helper = authV4.Helper(callEngine)
    private val iapV4 = IAPV4(callEngine)

    /** A bridge method by name, for the bridge that has no executeNative (Logger). */
    private fun invoke(bridge: Any, method: String, target: String, call: JSONObject) =
        bridge.javaClass.getMethod(method, String::class.java, JSONObject::class.java).invoke(bridge, target, call) as String

    @JvmStatic
    fun callNative(json: String): String {
        val call = JSONObject(json)
        val method = call.optString("method")
        val target = call.optString("target")
        return when (call.optString("class")) {
            "Logger" -> invoke(logger, method, target, call)
            "Auth" -> auth.executeNative(method, target, call)
            "AuthV4" -> authV4.executeNative(method, target, call)
            "AuthV4.Helper" -> authV4Helper.executeNative(method, target, call)
            "IAPV4" -> iapV4.executeNative(method, target, call)
            else -> ""
        }
    }

    /**
     * The answer to a call: which call it answers and, with a result, its outcome.
     */
    @JvmStatic
    fun createResponse(result: ResultAPI?, jsonParam: JSONObject): JSONObject {
        val response = JSONObject()
        for (key in listOf("class", "method", "handler")) {
            if (jsonParam.has(key)) response.put(key, jsonParam.opt(key))
        }
        if (result != null) response.put("resultAPI", result.toJson())
        return response
    }
}
