/*
 * Creates a new GetIdpUid request by reflection through its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.GetIdpUid

object AuthV4NetworkGetIdpUidInlinedInvokeClosure : () -> GetIdpUid {
    override fun invoke(): GetIdpUid = GetIdpUid::class.java.getDeclaredConstructor().newInstance()
}
