package com.galvivo.auth

import com.galvivo.protocol.activeuser.Download

/**
 * Each invoke builds a new Download by reflection, so Download must keep a no-argument constructor.
 */
object AuthNetworkActiveUserDownloadInlinedInvokeClosure : () -> Download {
    override fun invoke(): Download = Download::class.java.getDeclaredConstructor().newInstance()
}
