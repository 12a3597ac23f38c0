package com.galvivo.module.interfaces

import com.galvivo.AuthV4

/** The account (v4) screens other modules open: the player's profile and the inquiry pages. */
interface HiveAuthV4 {
    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?)
    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?)
    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?)
}
