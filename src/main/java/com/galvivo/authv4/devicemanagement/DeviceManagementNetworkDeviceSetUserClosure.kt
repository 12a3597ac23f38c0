/*
 * Unwraps each DeviceSetUser it is handed and forwards only its response to the listener, which
 * accepts null.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.DeviceSetUser

internal class DeviceManagementNetworkDeviceSetUserClosure(private val listener: (response: DeviceSetUser.DeviceSetUserResponse?) -> Unit) : (DeviceSetUser) -> Unit {
    override fun invoke(it: DeviceSetUser) {
        listener(it.response)
    }
}
