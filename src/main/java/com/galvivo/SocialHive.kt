/*
 * Exposes a deprecated, stateless social API as a singleton whose results reach the caller through
 * listener callbacks. Most public calls follow one pattern: format the arguments into a log line,
 * log it with LoggerImpl.apiCalledLog, hand the same arguments and listener to SocialHiveImpl,
 * then log an empty return. socialRequest takes a different path: it picks a provider from
 * SocialV4ProviderAdapter by service name and returns an integer code right away, and some of its
 * branches also call the listener. The nested enums carry the string values used for friend types,
 * dialog types and relation routes. The DataModel subclasses hold request and result fields, and
 * several fill themselves from a JSONObject through toDataModel.
 */
package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import org.json.JSONObject

/**
 * Hive Social Interface Function
 */
@Deprecated("")
object SocialHive {
    /**
     * Tag passed with every log call made from this object, so its entries can be filtered
     * together.
     */
    val TAG = "SocialHive"
    /**
     * Friends Function Parameter Type
     */
    enum class FriendType (val value: String) {
        IN_GAME("ingame"),
        OUT_GAME("outgame"),
        INVITED("invited"),
        ALL_GAME("allgame")
    }

    /**
     * Show Hive Dialog Function Type
     */
    enum class HiveDialogType (val value: String) {
        HOME("home"),
        GAME("game"),
        USER("user"),
        INQUIRY("inquiry"),
        MESSAGE("message"),
        CHATBOT("chatbot"),
        EDIT_PROFILE_PICTURE("edit/profile/picture"),
        EDIT_FACEBOOK("edit/facebook"),
        MYINQUIRY("myinquiry")
    }

    /**
     * Hive Relation of the Route
     */
    enum class HiveRelationRoute (val value: String) {
        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact")
    }

    /**
     * The return structure of the Profile Function
     */
    class ProfileHive : DataModel() {
        var uid: String? = null
        var vid: String? = null
        var identifier: String? = null
        var cached: Boolean? = null
        var userName: String? = null // Nick name
        var country: String? = null // Country
        var gender: String? = null
        var birthday: String? = null // Date of Birth
        var profileImageUrl: String? = null // Profile Image Url
        var email: String? = null // Mail address
        var assnet: String? = null
        var comment: String? = null // Comments
        var testAccount: Boolean? =null // Test account
        var facebookId: String? = null // Facebook ID
        var googleplusId: String? = null // Goole+ ID
        var gameFriend: Boolean? = null // Is game friendly
        var relationRoute: HiveRelationRoute? = null // Route information
    }

    /**
     * Result Structure of the GetFriends Function
     */
    class ProfileGetUser : DataModel() {
        var userId: String? = null
        var status: String? = null
        var moddate: String? = null // Modification date
        var adddate: String? = null // Date of addition
        var playerId: String? = null
        var idpId: String? = null
        var defaultImg: String? = null // Default user image
        var profileImg: String? = null // designated user image
        var imageType: String? = null
        var profileName: String? = null // The name of the designated user image
        var publisherId: String? = null
        var idpIndex: String? = null
    }

    /**
     * Callback for Friends Function
     */
    interface ProfileListener {
        /**
         * profileList is a non-null ArrayList, so callers can iterate it without a null check.
         */
        fun onProfile(result : ResultAPI, profileList: ArrayList<ProfileHive>)
    }

    /**
     * Callback for Hive Dialog Function
     */
    interface ShowHiveDialogListener {
        fun onShowHiveDialog(result : ResultAPI)
    }

    /**
     * Callback for Peppermint Dialog Function
     */
    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(result : ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Result structure for the Badge Function
     */
    class SocialBadge : DataModel() {
        var messageCount : Int = 0
    }

    /**
     * Badge Function Callback
     */
    interface SocialBadgeListener {
        fun onSocialBadge(result : ResultAPI, badge: SocialBadge)
    }

    /**
     * RequestAPI Two-way function callback
     */
    interface AsyncRequestListener {
        fun onComplete(result : ResultAPI, responseJsonData: JSONObject?)
    }

    interface SendMessageListenerEx {
        fun onSendMessage(result : ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * RequestAPI Callback One Direction
     */
    interface SocialRequestListener {
        fun onComplete(result : ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Callback for Messge Function
     */
    interface SendMessageListener {
        fun onSendMessage(result : ResultAPI)
    }

    /**
     * Callback for HiveDialogWithData Function
     */
    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result : ResultAPI, jsonData: JSONObject?)
    }

    /**
     * Callback for Get Vid Function
     */
    interface GetVidListener {
        fun onComplete(result : ResultAPI, vidList: ArrayList<String>)
    }
    /**
     *
     * Function : getMyProfile
     * @param listener
     */
    fun getMyProfile(listener: ProfileListener) {
        // The formatted string only feeds the log; the listener itself is handed to SocialHiveImpl
        // unchanged.
        val message = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.getMyProfile(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *
     * Function : setMyProfile
     * @param displayName
     * @param listener
     */
    fun setMyProfile(displayName: String, listener: ProfileListener) {
        // displayName is passed on but left out of the log line, which records only the listener.
        val message = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.setMyProfile(displayName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Parameter structure for the GetFriends function
     */
    class GetFriendsParam : DataModel {
        var limit: Int = 0 //Obtain the limit of the friend list.

        constructor(limit: Int) {
            this.limit = limit
        }
        constructor() {}
        /**
         * optInt gives 0 when "limit" is missing or not numeric, so calling this with {} sets
         * limit to 0 rather than keeping its previous value.
         */
        fun toDataModel(jsonData: JSONObject) {
            limit = jsonData.optInt("limit")
        }
    }

    /**
     *
     * Function : getFriends
     * @param friendType : friend type
     * @param listener
     */
    fun getFriends(friendType: FriendType, listener: ProfileListener) {
        val message = String.format("friendType = %s, listener = %s", friendType.value, listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.getFriends(friendType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *
     * Function : getInvitations
     * @param getFriendsParam
     * @param listener
     * @return
     */
    fun getInvitations(getFriendsParam: GetFriendsParam?, listener: AsyncRequestListener): Int {
        val message = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, message)
        // getFriendsParam may be null and is handed on as is; the integer SocialHiveImpl returns
        // is passed back unchanged after the return log.
        val result = SocialHiveImpl.getInvitations(getFriendsParam, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     *
     * Function : getProfiles
     * @param vidList
     * @param listener
     */
    fun getProfiles(vidList: Array<String>, listener: ProfileListener) {
        val message = String.format("vidList = %s, listener = %s", vidList, listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.getProfiles(vidList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *
     * Function : sendMessage
     * @param messageContent
     * @param listener
     */
    fun sendMessage(messageContent: MessageContent, listener: SendMessageListener) {
        // The whole MessageContent is logged through its toString().
        val message = String.format("messageContent = %s, listener = %s", messageContent.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.sendMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *
     * Function : sendInvitationMessage
     * @param messageContent
     * @param listener - SendMessageListener
     */
    fun sendInvitationMessage(messageContent: MessageContent, listener: SendMessageListener) {
        val message = String.format("messageContent = %s, listener = %s", messageContent.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.sendInvitationMessage(messageContent, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *
     * Function : AsyncRequest
     * @param subPath
     * @param jsonData
     * @param listener
     * @return
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        // jsonData?.toString() yields null for a null body, which StringBuilder appends as the
        // text "null".
        val message = StringBuilder()
        message.append("subPath: ").append(subPath)
                .append(", jsonData: ").append(jsonData?.toString())
                .append(", listener: ").append(listener)
        LoggerImpl.apiCalledLog(TAG, message.toString())
        // Returns SocialHiveImpl's code unchanged after the return log.
        val result = SocialHiveImpl.asyncRequest(subPath, jsonData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
        return result
    }

    /**
     *
     * Function : socialRequest
     * @param service ( ex, facebook, googleplus, huawei, oppo, vivo, xiaomi )
     * @param apiName
     * @param jsonData
     * @param listener SocialRequestListener
     * @return Result Code
     */
    fun socialRequest(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // Service names match exactly and case-sensitively: "facebook" reaches the Facebook path,
        // "googleplus" the Google path, and any of "huawei", "oppo", "vivo" or "xiaomi" the China
        // path. Any other value, for example "Facebook", returns -9 without calling the listener.
        when {
            service.equals("facebook") -> return socialRequestFacebook(service, apiName, jsonData, listener)
            service.equals("googleplus") -> return socialRequestGoogle(service, apiName, jsonData, listener)
            service.equals("huawei") || service.equals("oppo") || service.equals("vivo") || service.equals("xiaomi") -> return socialRequestChina(service, apiName, jsonData, listener)
            else -> return -9
        }
    }

    /**
     * Dispatches a social request to the Facebook provider.
     */
    fun socialRequestFacebook(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // Without a Facebook provider the listener is called at once with code -13 and a null
        // body, and -9 is returned; later branches fetch the instance again rather than reusing
        // this lookup.
        if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK) == null) {
            listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Facebook does not exist"), null)
            return -9
        }

        // Starting value returned by the branches that stop early for missing input, such as an
        // invite without "message" or a share without "link".
        var resultCode = -9

        // Branches that return the provider call's value pass its code straight back; branches
        // that only start a call fall through to the final return 0. "social/logout" and any
        // unknown name return -16 without calling the listener.
        when (apiName) {
            "social/request_user_profile" -> SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.getMyFacebookProfile(SocialV4ProviderAdapter.SocialV4FacebookProfileListener { result, responseJson ->
                val response = responseJson ?: JSONObject()
                // The provider's JSON, or a new empty object when it gave null, is tagged with
                // apiName under "type" before reaching the listener, so the caller can tell which
                // request answered.
                response.put("type", apiName)
                listener.onComplete(result, response)
            })
            "social/invite_dialog" -> if (jsonData != null) {
                // The message text is copied from jsonData into a new Facebook message object
                // before the invitation dialog is shown.
                val socialMessage: SocialV4ProviderAdapter.SocialV4FacebookMessage = SocialV4ProviderAdapter.SocialV4FacebookMessage()
                try {
                    val jsonFacebook: JSONObject = JSONObject()
                    // Only when "message" is present is the dialog shown; its listener receives a
                    // JSON holding nothing but "type", while this method goes on to return 0.
                    if (jsonData.has("message")) {
                        val message = jsonData.optString("message")
                        socialMessage.setMessage(message)
                        SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.showInvitationDialog(socialMessage, SocialV4ProviderAdapter.ShowInvitationDialogListener { result ->
                            jsonFacebook.put("type", apiName)
                            listener.onComplete(result, jsonFacebook)
                        })
                    } else {
                        // A missing "message" key returns -9 and the listener is never called.
                        return resultCode
                    }
                } catch (e: Exception) {
                    // Any exception while building or showing the dialog is printed and turned
                    // into -9, with no listener call.
                    e.printStackTrace()
                    return resultCode
                }
            } else {
                return 0
            }
            "social/received_invite" -> return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestReceivedInvite(jsonData, SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                listener.onComplete(result, responseJson)
            })
            "social/request_friends" -> SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.getFacebookFriends(SocialV4ProviderAdapter.SocialV4FacebookProfileListener { result, responseJson ->
                val response = responseJson ?: JSONObject()
                // Same tagging as the profile request: a null friend response becomes an empty
                // object carrying "type".
                response.put("type", apiName)
                listener.onComplete(result, response)
            })
            "social/user_profile_image" -> if (jsonData != null) {
                // The image request is made only when jsonData has "user_id"; then its code
                // replaces -9, otherwise -9 is returned without a listener call.
                if (jsonData.has("user_id")) {
                    resultCode = SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestUserProfileImage(jsonData, SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                        listener.onComplete(result, responseJson)
                    })
                }
                return resultCode
            } else {
                return 0
            }
            "social/logout" -> return -16
            "social/share_app_activity" -> if (jsonData != null && jsonData.has("link")) {
                // The value under "link" is posted as a content URL; the listener gets a new JSON
                // holding only "type", since the post callback supplies no body.
                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.postFacebookWithContentURL(jsonData.optString("link"), SocialV4ProviderAdapter.PostFacebookListener { result ->
                    val response = JSONObject()
                    response.put("type", apiName)
                    listener.onComplete(result, response)
                })
            } else {
                return resultCode
            }
            "social/is_authorized" -> return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.isAuthorized(SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                listener.onComplete(result, responseJson)
            })
            "social/connect" -> return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestConnect(SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                val response = responseJson ?: JSONObject()
                // Connect responses are tagged with "type" like the profile ones, while the method
                // returns the provider's own code.
                response.put("type", apiName)
                listener.onComplete(result, response)
            })
            "social/request_user_token" -> return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestUserTokenWithResponseCallback(SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                listener.onComplete(result, responseJson)
            })
            "social/set_permission" -> return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.setFacebookPermissions(jsonData, SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                listener.onComplete(result, responseJson)
            })
            else -> return -16
        }

        // Reached only by the profile, friends, invite-with-message and share-with-link branches,
        // which started their provider call and report 0 here.
        return 0
    }

    /**
     * Dispatches a social request to the Google provider.
     */
    fun socialRequestGoogle(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // Same guard as the Facebook path: a missing Google provider gives the listener code -13
        // and a null body, and the call returns -9.
        if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE) == null) {
            listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Google Services do not exist"), null)
            return -9
        }
        // Starts at 0, so the profile request, which only starts a provider call, ends with 0 at
        // the final return.
        var resultCode = 0

        when (apiName) {
            "social/request_user_profile" -> SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.getMyGoogleProfile(SocialV4ProviderAdapter.SocialV4GoogleProfileListener { result, responseJson ->
                val response = responseJson ?: JSONObject()
                // Like the Facebook profile branch, a null response becomes an empty object tagged
                // with apiName.
                response.put("type", apiName)
                listener.onComplete(result, response)
            })
            "social/share_app_activity" -> {
                // Sharing is answered synchronously: the listener at once gets ResultAPI(-2,
                // SocialGoogleCancelConnect) and an error JSON, and the method returns -16.
                resultCode = -16
                // The error body names the service as "googleplus", echoes apiName as "type" and
                // adds error_code -101 with the message "not supported".
                val error = JSONObject()
                try {
                    error.put("service", "googleplus")
                    error.put("type", apiName)
                    error.put("error_code", -101)
                    error.put("error_msg", "not supported")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val result = ResultAPI(-2, ResultAPI.Code.SocialGoogleCancelConnect)
                listener.onComplete(result, error)
            }
            "social/invite_dialog",
            "social/request_friends",
            "social/received_invite",
            "social/user_profile_image",
            "social/logout" -> {
                // These names are recognised but not served for Google; they return -16 and the
                // listener is never called.
                resultCode = -16
            }
            "social/is_authorized" -> return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.isAuthorized(SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                listener.onComplete(result, responseJson)
            })
            "social/connect" -> return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.requestSocialConnect(SocialV4ProviderAdapter.SocialV4RequestListener { result, responseJson ->
                val response = responseJson ?: JSONObject()
                // The connect response is tagged with "type", and the provider's return code is
                // passed back.
                response.put("type", apiName)
                listener.onComplete(result, response)
            })
            else -> return -16
        }

        // Ends as 0 for the profile request and -16 for the share and unsupported names;
        // is_authorized, connect and unknown names have already returned.
        return resultCode
    }

    /**
     * Dispatches a social request to the registered China provider.
     */
    fun socialRequestChina(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // The lookup takes no service argument, so all four China names go through the same
        // getAddedChinaProvider call.
        val provider = SocialV4ProviderAdapter.getAddedChinaProvider()

        if (provider == null) {
            LoggerImpl.d(TAG, "Provider is null")
            // A missing provider is reported as an invalid parameter (-1, SocialInvalidParam) with
            // a null body, and -9 is returned.
            listener.onComplete(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam), null)
            return -9
        }

        // Only "social/appexit" is handled; any other name returns -16 without calling the
        // listener.
        when (apiName) {
            "social/appexit" -> {
                LoggerImpl.i(TAG, "social/appexit handleSocialRequestAppExitScheme")
                // Whatever JSON the scheme handler passes back reaches the listener with a default
                // ResultAPI(); this method returns 0 whether or not the handler has called back
                // yet.
                provider.handleSocialRequestAppExitScheme(SocialV4ProviderAdapter.SocialSchemeListener { responseJson ->
                    listener.onComplete(ResultAPI(), responseJson)
                })
                return 0
            }

            else -> return -16
        }
    }

    /**
     *
     * Function : showHiveDialog
     * @param hiveDialogType
     * @param vid
     * @param listener
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, listener: ShowHiveDialogListener) {
        // This overload passes null as additionalInfo; neither overload puts the dialog type or
        // additionalInfo in the log line.
        val message = String.format("vid = %s, listener = %s", vid, listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *
     * Function : showHiveDialog
     * @param hiveDialogType
     * @param vid
     * @param additionalInfo
     * @param listener
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {
        val message = String.format("vid = %s, listener = %s", vid, listener)
        LoggerImpl.apiCalledLog(TAG, message)
        // additionalInfo may be null and is handed to SocialHiveImpl unchanged.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     *
     * Function : getBadgeInfo
     * @param listener
     */
    fun getBadgeInfo(listener: SocialBadgeListener) {
        val message = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, message)
        SocialHiveImpl.getBadgeInfo(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Parameter structure for the MessageContent function
     */
    class MessageContent : DataModel {
        var vid: String = ""
        var uid: String = ""
        var message: String = ""
        var imageUrl: String = ""
        var thumbnailUrl: String = ""
        var usePush = false
        var invite = false

        constructor() {}
        constructor(vid: String, uid: String, message: String, imageUrl: String,
                    thumbnailUrl: String, usePush: Boolean) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
        }

        constructor(vid: String, uid: String, message: String,
                    imageUrl: String, thumbnailUrl: String, usePush: Boolean, invite: Boolean) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
            this.invite = invite
        }

        /**
         * vid is not read here and keeps its current value, and the text comes from the "text"
         * key. Missing keys give "" or false; for example {"uid":"7","push":true} leaves message,
         * imageUrl and thumbnailUrl empty, usePush true and invite false.
         */
        fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
            message = jsonData.optString("text")
            imageUrl = if (jsonData.has("picture")) jsonData.optString("picture") else ""
            thumbnailUrl = if (jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""
            usePush = if (jsonData.has("push")) jsonData.optBoolean("push") else false
            invite = if (jsonData.has("invite")) jsonData.optBoolean("invite") else false
        }
    }

    /**
     * Parameter structure for a Facebook friends request
     */
    class FriendsFacebookRequestParam : DataModel {
        var token: String = ""
        var facebookAppId: String = ""
        var service: String = ""
        var type: String = ""

        constructor() {}
        constructor(token: String, facebookAppId: String, service: String, type: String) {
            this.token = token
            this.facebookAppId = facebookAppId
            this.service = service
            this.type = type
        }

        /**
         * Each missing key gives "", overwriting any value set by the constructor; facebookAppId
         * is read from the "appid" key.
         */
        fun toDataModel(jsonData: JSONObject) {
            token = jsonData.optString("token")
            facebookAppId = jsonData.optString("appid")
            service = jsonData.optString("service")
            type = jsonData.optString("type")
        }
    }

    /**
     * Parameter structure for receiving the friend request list
     */
    class FriendsReceiveListParam : DataModel {
        /**
         * Defaults to 5 when built without arguments.
         */
        var count: Int = 5

        constructor() {}
        constructor(count: Int) {
            this.count = count
        }

        /**
         * optInt gives 0 for a missing "count", so calling this with {} sets count to 0 rather
         * than keeping the default 5.
         */
        fun toDataModel(jsonData: JSONObject) {
            count = jsonData.optInt("count")
        }
    }

    /**
     * Parameter structure for rejecting a friend request
     */
    class FriendsRejectRequestParam : DataModel {
        var uid: String = ""

        constructor() {}
        constructor(uid: String) {
            this.uid = uid
        }

        fun toDataModel(jsonData: JSONObject) {
            uid = jsonData.optString("uid")
        }
    }

    /**
     * Parameter structure for a friend request
     */
    class FriendsRequestParam : DataModel {
        var friendUid: String = ""
        /**
         * showStatus starts true for the no-argument constructor.
         */
        var showStatus: Boolean = true

        constructor() {}
        constructor(friendUid: String, showStatus: Boolean) {
            this.friendUid = friendUid
            this.showStatus = showStatus
        }

        /**
         * Keys are snake_case ("friend_uid", "show_status"); a missing "show_status" makes
         * showStatus false, unlike the true default.
         */
        fun toDataModel(jsonData: JSONObject) {
            friendUid = jsonData.optString("friend_uid")
            showStatus = jsonData.optBoolean("show_status")
        }
    }

    /**
     * Parameter structure for guest authentication
     */
    class GuestAuthParam : DataModel {
        var guestUid: String = ""

        constructor() {}
        constructor(guestUid: String) {
            this.guestUid = guestUid
        }

        fun toDataModel(jsonData: JSONObject) {
            // guestUid is read from the snake_case key "guest_uid" and becomes "" when it is
            // missing.
            guestUid = jsonData.optString("guest_uid")
        }
    }

    /**
     * Parameter structure for guest generation
     */
    class GuestGenerateParam : DataModel {
        var signature: String = ""
        var publicKey: String = ""

        constructor() {}
        constructor(signature: String, publicKey: String) {
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    /**
     * Parameter structure for guest login
     */
    class GuestLoginParam : DataModel {
        var guestUid: String = ""
        var signature: String = ""
        var publicKey: String = ""

        constructor() {}
        constructor(guestUid: String, signature: String, publicKey: String) {
            this.guestUid = guestUid
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    /**
     * Parameter structure for the guest save data status
     */
    class GuestStatusSaveDataParam : DataModel {
        var uid: String = ""

        constructor() {}
        constructor(uid: String) {
            this.uid = uid
        }

        fun toDataModel(jsonData: JSONObject) {
            // A missing "uid" sets uid to "".
            uid = jsonData.optString("uid")
        }
    }

    /**
     * Parameter structure for an image upload
     */
    class UploadImageParam : DataModel {
        var image: String = ""

        constructor() {}
        constructor(image: String) {
            this.image = image
        }

        fun toDataModel(jsonData: JSONObject) {
            image = jsonData.optString("image")
        }
    }

    /**
     * Parameter structure for a save data upload
     */
    class UploadSaveDataParam : DataModel {
        var data: String = ""
        var hash: String = ""

        constructor() {}
        constructor(data: String, hash: String) {
            this.data = data
            this.hash = hash
        }

        /**
         * "data" and "hash" are read independently, so one can be set while the other becomes ""
         * when its key is missing.
         */
        fun toDataModel(jsonData: JSONObject) {
            data = jsonData.optString("data")
            hash = jsonData.optString("hash")
        }
    }

    /**
     * Parameter structure for a wall post
     */
    class WallWriteParam : DataModel {
        var text: String = ""
        var picture: String = ""
        var videoLink: String = ""

        constructor() {}
        constructor(text: String, picture: String, videoLink: String) {
            this.text = text
            this.picture = picture
            this.videoLink = videoLink
        }

        /**
         * videoLink is read from the snake_case key "video_link"; any missing key leaves its field
         * as "".
         */
        fun toDataModel(jsonData: JSONObject) {
            text = jsonData.optString("text")
            picture = jsonData.optString("picture")
            videoLink = jsonData.optString("video_link")
        }
    }
}
