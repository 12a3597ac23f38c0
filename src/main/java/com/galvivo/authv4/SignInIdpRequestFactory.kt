/*
 * Supplies a fresh SignInIdp from its no-argument constructor for each Protocol request.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.SignInIdp

object SignInIdpRequestFactory : () -> SignInIdp {
    override fun invoke(): SignInIdp {
        return SignInIdp::class.java.getDeclaredConstructor().newInstance()
    }
}
