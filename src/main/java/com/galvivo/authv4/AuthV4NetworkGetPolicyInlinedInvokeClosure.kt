package com.galvivo.authv4

import com.galvivo.protocol.authv4.GetPolicy

/**
 * Makes a fresh GetPolicy request through its no-argument constructor on each call.
 */
object AuthV4NetworkGetPolicyInlinedInvokeClosure : () -> GetPolicy {
    override fun invoke(): GetPolicy = GetPolicy::class.java.getDeclaredConstructor().newInstance()
}
