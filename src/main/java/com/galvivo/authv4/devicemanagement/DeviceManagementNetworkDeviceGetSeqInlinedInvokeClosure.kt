/*
 * Creates a new DeviceGetSeq on each call by reflectively invoking its declared no-argument
 * constructor.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.DeviceGetSeq

object DeviceManagementNetworkDeviceGetSeqInlinedInvokeClosure : () -> DeviceGetSeq {
    override fun invoke(): DeviceGetSeq {
        return DeviceGetSeq::class.java.getDeclaredConstructor().newInstance()
    }
}
