package com.galvivo.authv4

import android.app.Activity
import android.view.View
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.protocol.UrlManager

/**
 * A player's profile page, posted with the signed-in player's data; the page closes itself by
 * leaving http(s), and leaving the screen (back) closes it too.
 */
internal class Profile(private val targetPlayerId: Long, private val postData: String, private val playerInfo: AuthV4.PlayerInfo) {
    interface CloseListener {
        fun onClose(result: ResultAPI)
    }

    var closeListener: CloseListener? = null

    fun show(activity: Activity?): View? {
        activity ?: return null
        return SelfClosingPage(activity) { closeListener?.onClose(ResultAPI()) }.apply {
            postUrl("${UrlManager.ProfileApi.profile}?player_id=$targetPlayerId", postData.toByteArray())
        }
    }
}
