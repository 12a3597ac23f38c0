/*
 * Produces a fresh AddSetInfo per call by invoking its declared no-argument constructor
 * reflectively.
 */
package com.galvivo.authv4

import com.galvivo.protocol.provision.AddSetInfo

object AuthV4NetworkProvisionAddSetInfoInlinedInvokeClosure : () -> AddSetInfo {
    override fun invoke(): AddSetInfo = AddSetInfo::class.java.getDeclaredConstructor().newInstance()
}
