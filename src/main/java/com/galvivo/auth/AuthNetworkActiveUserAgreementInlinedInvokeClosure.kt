package com.galvivo.auth

import com.galvivo.protocol.activeuser.Agreement

/**
 * Each invoke builds a new Agreement by reflection, so Agreement must keep a no-argument constructor.
 */
object AuthNetworkActiveUserAgreementInlinedInvokeClosure : () -> Agreement {
    override fun invoke(): Agreement = Agreement::class.java.getDeclaredConstructor().newInstance()
}
