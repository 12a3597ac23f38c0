/*
 * Each invocation reflectively calls the declared no-argument constructor of DeviceModifyUser and
 * returns the new instance.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.DeviceModifyUser

object DeviceManagementNetworkDeviceModifyUserInlinedInvokeClosure : () -> DeviceModifyUser {
    override fun invoke(): DeviceModifyUser {
        return DeviceModifyUser::class.java.getDeclaredConstructor().newInstance()
    }
}
