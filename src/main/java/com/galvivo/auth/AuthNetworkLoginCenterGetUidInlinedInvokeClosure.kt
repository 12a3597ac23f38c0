package com.galvivo.auth

import com.galvivo.protocol.logincenter.GetUid

/**
 * Each invoke builds a new GetUid by reflection, so GetUid must keep a no-argument constructor.
 */
object AuthNetworkLoginCenterGetUidInlinedInvokeClosure : () -> GetUid {
    override fun invoke(): GetUid = GetUid::class.java.getDeclaredConstructor().newInstance()
}
