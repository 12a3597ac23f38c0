package com.galvivo.auth

import com.galvivo.protocol.logincenter.GetVid

/**
 * Each invoke builds a new GetVid by reflection, so GetVid must keep a no-argument constructor.
 */
object AuthNetworkLoginCenterGetVidInlinedInvokeClosure : () -> GetVid {
    override fun invoke(): GetVid = GetVid::class.java.getDeclaredConstructor().newInstance()
}
