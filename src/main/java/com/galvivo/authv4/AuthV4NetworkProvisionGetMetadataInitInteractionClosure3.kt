/*
 * Suspending block that loads init-interaction metadata from AuthV4Network.Provision with the
 * given forceReload flag. It then hands the returned result and data pair to the callback in that
 * order.
 */
package com.galvivo.authv4

import com.galvivo.ResultAPI
import com.galvivo.protocol.provision.MetadataInitInteraction
import kotlinx.coroutines.CoroutineScope

internal class AuthV4NetworkProvisionGetMetadataInitInteractionClosure3(private val forceReload : Boolean, private val callback: (ResultAPI, MetadataInitInteraction) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AuthV4Network.Provision.getMetadataInitInteraction(forceReload).let { (result, data) ->
            callback(result,data)
        }
    }
}
