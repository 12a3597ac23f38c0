package com.galvivo.authv4

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import org.json.JSONObject

/**
 * The conflict choice: the players of the post data (current first, then the conflicting one);
 * the chosen one is kept through selectConflict. Closing the choice ends the sign-in as canceled.
 */
internal class ShowConflictSelectionDelegate(
    private val activity: Activity,
    private val jsonPostData: String,
    private val selectProviderType: AuthV4.ProviderType,
    private val listener: AuthV4.AuthV4SignInListener,
    private val fApiName: String,
) {
    fun show(jsonPostData: String) {
        val players = JSONObject(jsonPostData).optJSONArray("data")
        val playerIds = (0 until (players?.length() ?: 0)).mapNotNull { players?.optJSONObject(it)?.optLong("player_id") }
        AlertDialog.Builder(activity)
            .setTitle(selectProviderType.value)
            .setItems(playerIds.map { it.toString() }.toTypedArray()) { _, which ->
                activity.finish()
                // The choice goes on as selectConflict, which takes the sign-in over from here.
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.selectConflict(playerIds[which], listener)
            }
            .setOnCancelListener {
                activity.finish()
                AuthV4Impl.isInProgressSign = false
                AuthV4Impl.onSignInFinish(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "[showConflictSelection] canceled"), null, fApiName, listener)
            }
            .show()
    }
}
