/*
 * Logs a failed referrer answer as a warning, then passes every answer to the callback, which
 * handles any failure.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.Referrer

/** Hands the referrer answer on, logging a failed one. */
internal class AuthNetworkActiveUserReferrerClosure(private val callback: (Referrer) -> Unit) : (Referrer) -> Unit {
    override fun invoke(referrer: Referrer) {
        if (!referrer.response.isSuccess) LoggerImpl.w(Auth.TAG, "[AuthNetwork] referrer failed : ${referrer.response.error}")
        callback(referrer)
    }
}
