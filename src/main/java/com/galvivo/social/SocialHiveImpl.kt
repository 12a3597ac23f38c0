/*
 * Builds each social call as a Protocol, adds the session parameters through withSession, and
 * turns the answer into a ResultAPI plus typed data for the listener. Every failure goes through
 * failure(). getMyProfile reads UserMe fields directly, while setMyProfile, getFriends and
 * getProfiles all share answerProfiles to read a "data" array. showHiveDialog works differently:
 * it opens a HiveUiActivity that hosts a SocialDialog and finishes that activity once the dialog
 * reports back.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.socialapi.UndefinedRequest
import com.galvivo.protocol.socialapi.UserEx
import com.galvivo.protocol.socialapi.UserMe
import com.galvivo.protocol.socialfriendapi.MessageNotiCount
import com.galvivo.protocol.socialfriendapi.MessageWrite
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONArray
import org.json.JSONObject

/**
 * The social (v1) account: the player's and friends' profiles, messages and the social pages, over
 * the social web API with the signed-in account's session.
 */
object SocialHiveImpl {
    private const val TAG = "SocialHive"

    /** Whether the social pages are shown over a cleared (see-through) background. */
    var authDialogClear = false

    /** Whether the social sign-in page offers the guest button. */
    var guestLoginButton = true

    /**
     * Every call gets the current account's vid, the uid and session token from the properties,
     * and HiveGraph.defaultData as a JSON cookies object. These values are read when the call is
     * built, so a later sign-in affects only later calls.
     */
    private fun <T : ProtocolRequest> withSession(protocol: Protocol<T>) = protocol
        .setParam(HiveKeys.KEY_vid, HiveLifecycle.account.vid)
        .setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
        .setParam(HiveKeys.KEY_uid_sessionkey, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
        .setParam(HiveKeys.KEY_cookies, JSONObject(HiveGraph.defaultData))

    /**
     * All failures here share code -8 with SocialResponseFailDismissDialog. For example, errorCode
     * 401 with message "expired" gives "error_code 401: expired".
     */
    private fun failure(errorCode: Int, message: String) =
        ResultAPI(-8, ResultAPI.Code.SocialResponseFailDismissDialog, "error_code $errorCode: $message")

    fun getMyProfile(listener: SocialHive.ProfileListener) {
        withSession(Protocol { UserMe() }).request { request ->
            val response = request.response
            // On failure the listener still gets an empty list, never null.
            if (!response.isSuccess) {
                listener.onProfile(failure(response.errorCode, response.errorMsg), ArrayList())
                return@request
            }
            // vid comes from the signed-in account rather than from the answer; every other field
            // comes from the UserMe response.
            val profile = SocialHive.ProfileHive().apply {
                uid = response.uid
                vid = HiveLifecycle.account.vid
                identifier = response.id
                userName = response.name
                email = response.email
                facebookId = response.fbid
                profileImageUrl = response.picture
                country = response.country
                birthday = response.birthday
                gender = response.gender
                comment = response.comment
                testAccount = response.isTestAccount
                cached = response.cached
            }
            listener.onProfile(ResultAPI(), arrayListOf(profile))
        }
    }

    fun setMyProfile(displayName: String, listener: SocialHive.ProfileListener) {
        // The display name is sent as "name", and the answer is read as a profile list, just as
        // for friends.
        val protocol = withSession(Protocol { UserEx().apply { subPath = "profile" } }).setParam("name", displayName)
        protocol.request { request -> answerProfiles(request.response.contentJSONObject, request.response.isSuccess, request.response.errorCode, request.response.errorMsg, listener) }
    }

    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
        // The friend type's value forms the path, for example "friends/" followed by that value.
        val protocol = withSession(Protocol { UndefinedRequest().apply { subPath = "friends/${friendType.value}" } })
        protocol.request { request -> answerProfiles(request.response.contentJSONObject, request.response.isSuccess, request.response.errorCode, request.response.errorMsg, listener) }
    }

    fun getProfiles(vidList: Array<String>, listener: SocialHive.ProfileListener) {
        // The vids go out as one JSON array under "vid_list".
        val protocol = withSession(Protocol { UndefinedRequest().apply { subPath = "profiles" } }).setParam("vid_list", JSONArray(vidList.toList()))
        protocol.request { request -> answerProfiles(request.response.contentJSONObject, request.response.isSuccess, request.response.errorCode, request.response.errorMsg, listener) }
    }

    /** The profiles of an answer's "data" array. */
    private fun answerProfiles(content: JSONObject, success: Boolean, errorCode: Int, errorMsg: String, listener: SocialHive.ProfileListener) {
        if (!success) {
            listener.onProfile(failure(errorCode, errorMsg), ArrayList())
            return
        }
        val list = ArrayList<SocialHive.ProfileHive>()
        // A missing "data" array still counts as success, with an empty list. Entries that are not
        // objects are skipped, so the list can be shorter than the array.
        val data = content.optJSONArray("data") ?: JSONArray()
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            list.add(SocialHive.ProfileHive().apply {
                // Missing fields come out as "" from optString, and gameFriend defaults to false.
                uid = item.optString("uid")
                vid = item.optString("vid")
                userName = item.optString("name")
                profileImageUrl = item.optString("picture")
                country = item.optString("country")
                comment = item.optString("comment")
                gameFriend = item.optBoolean("game_friend")
            })
        }
        listener.onProfile(ResultAPI(), list)
    }

    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener): Int =
        asyncRequest("invitations", JSONObject().put("limit", getFriendsParam?.limit ?: 0), listener)

    fun sendMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) =
        writeMessage(messageContent, false, listener)

    fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) =
        writeMessage(messageContent, true, listener)

    private fun writeMessage(content: SocialHive.MessageContent, invite: Boolean, listener: SocialHive.SendMessageListener) {
        // The recipient is the uid, or the vid when the uid is empty.
        withSession(Protocol { MessageWrite() })
            .setParam(HiveKeys.KEY_uid, content.uid.ifEmpty { content.vid })
            .setParam(HiveKeys.KEY_text, content.message)
            .setParam(HiveKeys.KEY_picture, content.imageUrl)
            .setParam(HiveKeys.KEY_thumbnail, content.thumbnailUrl)
            .setParam(HiveKeys.KEY_push, content.usePush)
            .setParam(HiveKeys.KEY_invite, invite || content.invite)
            .request { request ->
                val response = request.response
                listener.onSendMessage(if (response.isSuccess) ResultAPI() else failure(response.errorCode, response.errorMsg))
            }
    }

    /** A social web API call by its path; 0 when it was sent, the answer comes to the listener. */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        val protocol = withSession(Protocol { UndefinedRequest().apply { this.subPath = subPath } })
        // Each top-level key of jsonData becomes a parameter. With null jsonData, only the session
        // parameters are sent.
        jsonData?.keys()?.forEach { key -> protocol.setParam(key, jsonData.opt(key)) }
        protocol.request { request ->
            val response = request.response
            // The answer's content JSON reaches the listener even when the call failed.
            listener.onComplete(if (response.isSuccess) ResultAPI() else failure(response.errorCode, response.errorMsg), response.contentJSONObject)
        }
        // The method returns 0 right after sending, whatever the answer turns out to be.
        return 0
    }

    /** Opens a social page (home, a user, messages, inquiry, ...). */
    fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogListener) {
        // Without an activity, the call fails at once with -7 and opens no page.
        if (!HiveActivity.isActivityInitialized()) {
            listener.onShowHiveDialog(ResultAPI(-7, ResultAPI.Code.AuthNotInitialized, "no activity"))
            return
        }
        // For example, a type value "home" with vid "123" gives the server plus "/home/123", while
        // a blank vid gives the server plus "/home".
        val url = UrlManager.SocialWeb.server + "/" + hiveDialogType.value + if (vid.isBlank()) "" else "/$vid"
        LoggerImpl.d(TAG, "[showHiveDialog] $url")
        // On a screen of its own, as the V1 login's page is, so the game's screen stays as it was.
        HiveUiActivity.launch(HiveActivity.recentActivity, Intent(), object : OnActivityLifecycle() {
            // This is assigned in onCreate. onBackPressed or onDestroy arriving before that would
            // throw UninitializedPropertyAccessException.
            lateinit var dialog: SocialDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                dialog = SocialDialog(activity, url, hiveDialogType, additionalInfo, true,
                    object : SocialHive.ShowHiveDialogDataListener {
                        override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                            // The host activity is finished before the listener is told, so the
                            // game's screen is back by the time the callback runs.
                            activity.finish()
                            listener.onShowHiveDialog(result)
                        }
                    }
                ).apply { show() }
            }

            override fun onBackPressed() = dialog.onBackPressed()

            override fun onDestroy(activity: Activity) {
                // When isCalledFinish is false, the dialog is dismissed here before the activity
                // goes away.
                if (!isCalledFinish) dialog.dismiss()
                super.onDestroy(activity)
            }
        })
    }

    /** The count of unread social messages. */
    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
        withSession(Protocol { MessageNotiCount() }).request { request ->
            val response = request.response
            val badge = SocialHive.SocialBadge()
            // On failure the badge keeps its default message count.
            if (response.isSuccess) badge.messageCount = response.messageCount
            listener.onSocialBadge(if (response.isSuccess) ResultAPI() else failure(response.errorCode, response.errorMsg), badge)
        }
    }
}
