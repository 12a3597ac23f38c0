/*
 * Provides a new MetadataInitInteraction on each call, constructed by reflection through its
 * declared no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.provision.MetadataInitInteraction

object AuthV4NetworkProvisionGetMetadataInitInteractionInlinedInvokeClosure : () -> MetadataInitInteraction {
    override fun invoke(): MetadataInitInteraction = MetadataInitInteraction::class.java.getDeclaredConstructor().newInstance()
}
