/*
 * Unwraps each DeviceModifyUser it is handed and forwards only its response to the listener, which
 * accepts null.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.DeviceModifyUser

internal class DeviceManagementNetworkDeviceModifyUserClosure(private val listener: (response: DeviceModifyUser.DeviceModifyUserResponse?) -> Unit) : (DeviceModifyUser) -> Unit {
    override fun invoke(it: DeviceModifyUser) {
        listener(it.response)
    }
}
