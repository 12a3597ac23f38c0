package com.galvivo.authv4

import com.galvivo.protocol.provision.Integration

/**
 * Factory for a fresh Integration request, built reflectively through its no-arg constructor.
 */
object AuthV4NetworkProvisionIntegrationInlinedInvokeClosure : () -> Integration {
    override fun invoke(): Integration = Integration::class.java.getDeclaredConstructor().newInstance()
}
