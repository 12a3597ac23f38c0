package com.galvivo.auth

import com.galvivo.protocol.activeuser.SessionLog

/**
 * Each invoke builds a new SessionLog by reflection, so SessionLog must keep a no-argument constructor.
 */
object AuthNetworkActiveUserSessionLogInlinedInvokeClosure : () -> SessionLog {
    override fun invoke(): SessionLog = SessionLog::class.java.getDeclaredConstructor().newInstance()
}
