/*
 * Runs one-time SDK setup: a network permission check that throws SecurityException on failure,
 * then logger, service registry and error reporter installation, in that order.
 */
package com.kakao.adfit.support

import android.content.Context
import com.kakao.adfit.report.ErrorReporter

internal object SdkInitializer {
    private var initialized = false

    fun initialize(context: Context) {
        if (!initialized) {
            // The flag is set before setup runs, so a call that throws is not retried by later
            // calls.
            initialized = true
            initializeModules(context)
        }
    }

    private fun initializeModules(context: Context) {
        if (!NetworkPermissionChecker.hasRequiredPermissions(context)) {
            throw SecurityException("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE in your AndroidManifest.xml")
        }
        SdkLogger.setup(context)
        ServiceRegistry.registerAll(context)
        ErrorReporter.install(context)
    }
}
