/*
 * Creates a new AgreementDetermineBasePlayer on every call through reflection. The lookup throws
 * if no no-argument constructor exists.
 */
package com.galvivo.authv4

import com.galvivo.protocol.provision.AgreementDetermineBasePlayer

object AuthV4NetworkProvisionAgreementDetermineBasePlayerInlinedInvokeClosure : () -> AgreementDetermineBasePlayer {
    override fun invoke(): AgreementDetermineBasePlayer = AgreementDetermineBasePlayer::class.java.getDeclaredConstructor().newInstance()
}
