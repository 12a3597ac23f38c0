/*
 * Builds the maintenance info from a notice answer and always passes it, with the answer, to the
 * callback, whatever the answer's outcome.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.protocol.activeuser.GetNotice

/** Hands the notice answer on with the maintenance info that the game gets from it. */
internal class AuthNetworkActiveUserGetNoticeClosure(
    private val callback: (GetNotice, Auth.AuthMaintenanceInfo) -> Unit,
) : (GetNotice) -> Unit {
    override fun invoke(notice: GetNotice) {
        val response = notice.response
        val exButtons = ArrayList<Auth.AuthMaintenanceExtraButton>()
        // A null button list leaves the extra-button list empty.
        response.button_list?.let { buttons ->
            for (i in 0 until buttons.length()) {
                // Entries that are not JSON objects are skipped.
                val button = buttons.optJSONObject(i) ?: continue
                // A button action that findValue does not match falls back to DONE. The notice
                // action below falls back to UNDEFINED instead.
                val action = Auth.AuthMaintenanceActionType.findValue(button.optInt("action")) ?: Auth.AuthMaintenanceActionType.DONE
                exButtons.add(Auth.AuthMaintenanceExtraButton(action, button.optString("url"), button.optString("button")))
            }
        }
        val action = Auth.AuthMaintenanceActionType.findValue(response.notice_action) ?: Auth.AuthMaintenanceActionType.UNDEFINED
        callback(
            notice,
            Auth.AuthMaintenanceInfo(
                response.notice_type, response.notice_title, response.notice_message, response.notice_button,
                action, response.notice_url, response.remaining_time, exButtons, response.contentJSONObject.toString()
            )
        )
    }
}
