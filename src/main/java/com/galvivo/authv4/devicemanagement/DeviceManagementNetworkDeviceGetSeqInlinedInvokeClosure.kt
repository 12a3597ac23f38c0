package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.authv4.DeviceGetSeq

object DeviceManagementNetworkDeviceGetSeqInlinedInvokeClosure : () -> ProtocolRequest {
    override fun invoke(): ProtocolRequest {
        // Builds a fresh DeviceGetSeq through its no-argument constructor on every call, so no
        // request object is shared.
        return DeviceGetSeq::class.java.getDeclaredConstructor().newInstance()
    }
}
