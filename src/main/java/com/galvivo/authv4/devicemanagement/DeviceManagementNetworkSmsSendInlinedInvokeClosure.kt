/*
 * Returns a fresh SmsSend per call, built reflectively through its declared no-argument
 * constructor.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.SmsSend

object DeviceManagementNetworkSmsSendInlinedInvokeClosure : () -> SmsSend {
    override fun invoke(): SmsSend {
        return SmsSend::class.java.getDeclaredConstructor().newInstance()
    }
}
