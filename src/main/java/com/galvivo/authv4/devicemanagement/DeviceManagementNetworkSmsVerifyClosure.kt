/*
 * Forwards the response of each SmsVerify it receives to the stored listener, which accepts null.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.SmsVerify

internal class DeviceManagementNetworkSmsVerifyClosure(private val listener: (response: SmsVerify.SmsVerifyResponse?) -> Unit) : (SmsVerify) -> Unit {
    override fun invoke(it: SmsVerify) {
        listener(it.response)
    }
}
