package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser

/**
 * Each invoke builds a new GetWhiteListDomainByActiveUser by reflection, so GetWhiteListDomainByActiveUser must keep a no-argument constructor.
 */
object AuthNetworkActiveUserGetWhiteListDomainByActiveUserInlinedInvokeClosure : () -> GetWhiteListDomainByActiveUser {
    override fun invoke(): GetWhiteListDomainByActiveUser = GetWhiteListDomainByActiveUser::class.java.getDeclaredConstructor().newInstance()
}
