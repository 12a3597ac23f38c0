/*
 * Creates a new DeviceSetUser on each call by reflectively invoking its declared no-argument
 * constructor.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.DeviceSetUser

object DeviceManagementNetworkDeviceSetUserInlinedInvokeClosure : () -> DeviceSetUser {
    override fun invoke(): DeviceSetUser {
        return DeviceSetUser::class.java.getDeclaredConstructor().newInstance()
    }
}
