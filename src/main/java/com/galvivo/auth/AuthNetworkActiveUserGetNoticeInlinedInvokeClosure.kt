package com.galvivo.auth

import com.galvivo.protocol.activeuser.GetNotice

/**
 * Each invoke builds a new GetNotice by reflection, so GetNotice must keep a no-argument constructor.
 */
object AuthNetworkActiveUserGetNoticeInlinedInvokeClosure : () -> GetNotice {
    override fun invoke(): GetNotice = GetNotice::class.java.getDeclaredConstructor().newInstance()
}
