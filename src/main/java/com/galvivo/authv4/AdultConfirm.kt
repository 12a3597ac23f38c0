package com.galvivo.authv4

import android.view.View
import android.widget.FrameLayout
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.AdultConfirmView
import com.galvivo.ui.HiveUiActivity

/**
 * The signed-in player's adult confirmation screen. The confirmation page replaces the empty view
 * returned here once the server has answered the check.
 */
internal class AdultConfirm {
    private var listener: AuthV4.AuthV4AdultConfirmListener? = null

    fun setAdultConfirmListener(listener: AuthV4.AuthV4AdultConfirmListener) {
        this.listener = listener
    }

    fun show(activity: HiveUiActivity?): View? {
        activity ?: return null
        val playerInfo = AuthV4Impl.getPlayerInfo() ?: return null
        AdultConfirmView(activity, playerInfo, object : Auth.AuthAdultConfirmListener {
            override fun onAuthAdultConfirm(result: ResultAPI) {
                listener?.onAuthV4AdultConfirm(result)
            }
        }).show()
        return FrameLayout(activity)
    }
}
