package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.DeviceModify

object DeviceManagementNetworkDeviceModifyInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        // Each call returns a new DeviceModify made through reflection, which needs a no-argument
        // constructor.
        return DeviceModify::class.java.getDeclaredConstructor().newInstance()
    }
}
