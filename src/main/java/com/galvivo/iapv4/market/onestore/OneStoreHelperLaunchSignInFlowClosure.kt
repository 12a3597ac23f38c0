/*
 * Launches the ONE store sign-in flow for the given activity when invoked as a suspend block; the
 * result code and message are only logged, never returned or acted on.
 */
package com.galvivo.iapv4.market.onestore

import android.app.Activity

import com.gaa.sdk.auth.GaaSignInClient
import com.galvivo.logger.LoggerImpl

import kotlinx.coroutines.CoroutineScope

internal class OneStoreHelperLaunchSignInFlowClosure(private val activity: Activity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GaaSignInClient
            .getClient(activity)
            .launchSignInFlow(activity) { result ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchSignInFlow Result: ${result.code} (${result.message})")
            }
    }
}
