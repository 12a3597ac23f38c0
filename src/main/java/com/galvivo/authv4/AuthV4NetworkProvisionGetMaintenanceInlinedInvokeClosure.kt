/*
 * Builds a new GetMaintenance on every call by reflectively invoking its no-argument constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.provision.GetMaintenance

object AuthV4NetworkProvisionGetMaintenanceInlinedInvokeClosure : () -> GetMaintenance {
    override fun invoke(): GetMaintenance = GetMaintenance::class.java.getDeclaredConstructor().newInstance()
}
