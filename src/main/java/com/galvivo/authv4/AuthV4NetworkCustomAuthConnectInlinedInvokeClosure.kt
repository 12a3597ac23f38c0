package com.galvivo.authv4

import com.galvivo.protocol.authv4.CustomAuthConnect

/**
 * Makes a fresh CustomAuthConnect request through its no-argument constructor on each call.
 */
object AuthV4NetworkCustomAuthConnectInlinedInvokeClosure : () -> CustomAuthConnect {
    override fun invoke(): CustomAuthConnect = CustomAuthConnect::class.java.getDeclaredConstructor().newInstance()
}
