/*
 * Wraps an optional AuthInitListener as a no-argument callback reporting finish code 0.
 */
package com.galvivo.auth

internal class AuthImplInitializeClosure7(private val initListener: AuthImpl.AuthInitListener?) : () -> Unit {
    override fun invoke() {
        initListener?.onFinish(0)
    }
}
