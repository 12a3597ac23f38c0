package com.galvivo.social

/**
 * Key names under which Property stores the social account's state. Changing a string orphans
 * values already saved under the old name.
 */
internal object SocialKeys {
    val UID: String = "social.uid"
    val UID_SESSION_TOKEN: String = "social.uid_session_token"
    val PEPPERMINT: String = "social.peppermint"
    val PEPPERMINT_GUEST: String = "social.peppermint_guest"
    val PEPPERMINT_GUEST_UID: String = "social.peppermint_guest_uid"
    val PGS_PLAYERID: String = "social.pgs_playerid"
    val DID: String = "social.did"
}
