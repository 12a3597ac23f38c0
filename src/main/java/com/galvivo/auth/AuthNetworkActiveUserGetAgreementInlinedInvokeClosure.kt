package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetAgreement

/**
 * Each invoke builds a new GetAgreement by reflection, so GetAgreement must keep a no-argument constructor.
 */
object AuthNetworkActiveUserGetAgreementInlinedInvokeClosure : () -> GetAgreement {
    override fun invoke(): GetAgreement = GetAgreement::class.java.getDeclaredConstructor().newInstance()
}
