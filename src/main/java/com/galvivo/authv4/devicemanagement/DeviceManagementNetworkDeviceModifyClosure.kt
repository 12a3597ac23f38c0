/*
 * Unwraps each DeviceModify it is handed and forwards only its response to the listener, which
 * accepts null.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.DeviceModify

internal class DeviceManagementNetworkDeviceModifyClosure(private val listener: (response: DeviceModify.DeviceModifyResponse?) -> Unit) : (DeviceModify) -> Unit {
    override fun invoke(it: DeviceModify) {
        listener(it.response)
    }
}
