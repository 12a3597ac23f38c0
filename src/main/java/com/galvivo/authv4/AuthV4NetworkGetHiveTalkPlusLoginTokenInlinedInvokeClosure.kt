/*
 * Each call returns a new TalkPlusGetToken request, built by reflection through its no-argument
 * constructor.
 */
package com.galvivo.authv4

import com.galvivo.protocol.authv4.TalkPlusGetToken

object AuthV4NetworkGetHiveTalkPlusLoginTokenInlinedInvokeClosure : () -> TalkPlusGetToken {
    override operator fun invoke(): TalkPlusGetToken = TalkPlusGetToken::class.java.getDeclaredConstructor().newInstance()
}
