/*
 * Creates a new DeviceModify on each call by reflectively invoking its declared no-argument
 * constructor.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.DeviceModify

object DeviceManagementNetworkDeviceModifyInlinedInvokeClosure : () -> DeviceModify {
    override fun invoke(): DeviceModify {
        return DeviceModify::class.java.getDeclaredConstructor().newInstance()
    }
}
