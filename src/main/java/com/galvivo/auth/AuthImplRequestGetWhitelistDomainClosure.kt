package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser

/** Keeps the whitelisted web domains from the answer; initialization goes on whatever it says. */
internal class AuthImplRequestGetWhitelistDomainClosure(private val onFinish: () -> Unit) : (Int, GetWhiteListDomainByActiveUser) -> Unit {
    override fun invoke(errno: Int, request: GetWhiteListDomainByActiveUser) {
        if (errno == 0) {
            com.galvivo.core.Configuration.setWhiteListDomains(request.response.whiteListDomains?.toString())
        } else {
            LoggerImpl.w(Auth.TAG, "[initialize] get whitelist domain failed : $errno")
        }
        onFinish()
    }
}
