/*
 * Forwards the response of each SmsSend it receives to the stored listener, which accepts null.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.protocol.authv4.SmsSend

internal class DeviceManagementNetworkSmsSendClosure(private val listener: (response: SmsSend.SmsSendResponse?) -> Unit) : (SmsSend) -> Unit {
    override fun invoke(it: SmsSend) {
        listener(it.response)
    }
}
