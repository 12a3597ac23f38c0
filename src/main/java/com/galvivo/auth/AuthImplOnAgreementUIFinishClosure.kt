package com.galvivo.auth

/**
 * Runs when the device check is done: the promotion's download info is asked for (1), then
 * initialization goes on (0).
 */
internal class AuthImplOnAgreementUIFinishClosure(private val listener: AuthImpl.AgreementUIFinishListener?) : () -> Unit {
    override fun invoke() {
        listener?.onFinish(1)
        listener?.onFinish(0)
    }
}
