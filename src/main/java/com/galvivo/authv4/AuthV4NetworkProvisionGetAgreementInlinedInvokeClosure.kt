/*
 * Supplies a new GetAgreement instance per call, created reflectively from its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.provision.GetAgreement

object AuthV4NetworkProvisionGetAgreementInlinedInvokeClosure : () -> GetAgreement {
    override fun invoke(): GetAgreement = GetAgreement::class.java.getDeclaredConstructor().newInstance()
}
