package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser

/** Hands the whitelist answer on with its errno (0 on success, -1 when the request failed). */
internal class AuthNetworkActiveUserGetWhiteListDomainByActiveUserClosure(
    private val callback: (Int, GetWhiteListDomainByActiveUser) -> Unit,
) : (GetWhiteListDomainByActiveUser) -> Unit {
    override fun invoke(request: GetWhiteListDomainByActiveUser) {
        callback(if (request.response.result.isSuccess) request.response.errno else -1, request)
    }
}
