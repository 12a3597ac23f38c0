package com.galvivo.protocol.provision

import com.galvivo.core.Logger
import com.galvivo.core.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * A provisioning answer whose "data" object may carry maintenance notices. The data can be
 * replaced by a copy kept for offline start (setData).
 */
open class ProvisionDataResponse(coreResponse: Response) : Provision.ProvisionResponse(coreResponse) {
    private var data: JSONObject? = null

    init {
        if (isSuccess) {
            try {
                data = contentJSONObject.optJSONObject("data")
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }

    fun getDataJSONObject(): JSONObject? = data

    fun setData(data: JSONObject?) {
        this.data = data
    }

    /** The maintenance notices, or null when the answer has none. */
    fun getMaintenanceInfoJSONArray(): JSONArray? = data?.optJSONArray("maintenance")
}
