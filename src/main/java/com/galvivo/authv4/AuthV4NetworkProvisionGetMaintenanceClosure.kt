/*
 * Turns a finished GetMaintenance request into a ResultAPI, the request itself and a list of
 * maintenance entries for the callback. The callback runs once, whatever the parsing outcome.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.GetMaintenance

internal class AuthV4NetworkProvisionGetMaintenanceClosure(private val callback : (ResultAPI, GetMaintenance, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) : (GetMaintenance) -> Unit {
    override fun invoke(it: GetMaintenance) {
        var result = AuthV4Network.toResultAPI(it.response)
        var maintenanceList = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
        if(result.isSuccess) {
            try {
                // A missing array leaves the list empty while the result stays successful.
                it.response.getMaintenanceInfoJSONArray()?.let { data ->
                    maintenanceList = with(AuthV4Network) { it.response.getMaintenanceInfoList(data) }
                }
            } catch (e: Exception) {
                val errorMessage = "ResponseProvisionMaintenance Exception: ${e}, \n${AuthV4Network.Provision}"
                LoggerImpl.w(errorMessage)
                // A parse failure replaces the success result and leaves the list empty, because
                // the assignment above never completes.
                result = ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData,"invalid Maintenance data: $errorMessage")
            }
        }
        callback(result, it, maintenanceList)
    }
}
