package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.DeviceSetUser

object DeviceManagementNetworkDeviceSetUserInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        // Each call returns a new DeviceSetUser made through reflection, which needs a no-argument
        // constructor.
        return DeviceSetUser::class.java.getDeclaredConstructor().newInstance()
    }
}
