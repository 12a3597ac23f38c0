/*
 * Returns a fresh SmsVerify per call, built reflectively through its declared no-argument
 * constructor.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.SmsVerify

object DeviceManagementNetworkSmsVerifyInlinedInvokeClosure : () -> SmsVerify {
    override fun invoke(): SmsVerify {
        return SmsVerify::class.java.getDeclaredConstructor().newInstance()
    }
}
