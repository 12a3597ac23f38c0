/*
 * Hands a finished GetPlayer request to a callback as a ResultAPI plus a ProfileInfo list. The
 * result comes from AuthV4Network.toResultAPI, and the list is built from the response's data
 * array.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.profileapi.GetPlayer
import org.json.JSONObject

internal class AuthV4NetworkProfileApiGetPlayerClosure(private val callback : (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit) : (GetPlayer) -> Unit{
    override fun invoke(it: GetPlayer) {
        val profileList : ArrayList<AuthV4.ProfileInfo>? = if(it.response.isSuccess){
            ArrayList<AuthV4.ProfileInfo>().apply {
                val list = it.response.data
                if(list != null) {
                    val count = list.length()
                    for (i in 0 until count) {
                        val info = AuthV4.ProfileInfo()
                        try {
                            val jo: JSONObject = list.getJSONObject(i)
                            // getLong throws when player_id is absent or not numeric, and the
                            // catch below then skips that entry. optString does not throw for a
                            // missing name or image.
                            info.playerId = jo.getLong("player_id")
                            info.playerName = jo.optString("profile_name")
                            info.playerImageUrl = jo.optString("profile_img")
                            add(info)
                        } catch (e: Exception) {
                            // A bad entry is logged with the whole array and left out, so the list
                            // may be shorter than the array.
                            LoggerImpl.w("invalid profile info. : $list")
                        }
                    }
                }
            }
        } else {
            // A failed response gives null, while success without data gives an empty list.
            null
        }
        callback(AuthV4Network.toResultAPI(it.response),profileList)
    }
}
