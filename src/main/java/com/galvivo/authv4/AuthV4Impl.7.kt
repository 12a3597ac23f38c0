package com.galvivo.authv4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.standalone.HiveLifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AuthV4Impl : HiveAuthV4 {
    internal var isAutoSignIn = false
    private var playerInfo: AuthV4.PlayerInfo? = null
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null
    internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())

    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }


    internal fun onSignOutFinish(
        result: ResultAPI,
        apiName: String,
        listener: AuthV4.AuthV4SignOutListener?
    ) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")

        // State is reset before the callback is posted, so the listener already sees isAutoSignIn
        // as false. A failed sign-out leaves both flags and lifecycle untouched.
        if (result.isSuccess()) {
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }

        // Callbacks always go through the main looper, so the listener runs on the main thread and
        // never synchronously inside this call, even when it is called from the main thread.
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    /**
     * 사용자 로그인에 정상적으로 응답을 받았을 경우에 불려진다.
     * @param connectResult 사용자 로그인에 응답 결과
     * @param conflictPlayer 인증 학살된 유저가 이미 존재하는 유저인 경우에 이전 유저에 대한 기본 정보를 담고 있다. 경우에 따라 빈 값이 전달되는 경우도 있다.
     * @param listener 로그인 결과를 전달하는 Callback
     * */
    internal fun onConnectFinish(
        connectResult: ResultAPI,
        conflictPlayer: AuthV4.PlayerInfo?,
        apiName: String,
        listener: AuthV4.AuthV4ConnectListener?
    ) {
        LoggerImpl.iL(
            AuthV4.TAG, "onConnectFinish - " +
                    "\nresult: $connectResult" +
                    "\nconflictPlayer: $conflictPlayer"
        )
        // This second log carries only the conflicting player's id rather than the whole object.
        LoggerImpl.iR(
            AuthV4.TAG, "onConnectFinish - \nresult: $connectResult" +
                    "\nconflictPlayer: ${conflictPlayer?.playerId}"
        )

        // A local copy is needed because the mutable property cannot be smart-cast after the null
        // check; it also keeps one snapshot for the whole branch.
        val playerInfo = this@AuthV4Impl.playerInfo

        // On success with a cached player, the profile is fetched before the connect result is
        // delivered. The listener gets the original connectResult and conflictPlayer whatever the
        // profile request returns, and otherwise it is posted straight away.
        if (connectResult.isSuccess() && playerInfo != null) {
            val playerIdList = ArrayList<Long>()
            playerIdList.add(playerInfo.playerId)

            getProfile(
                playerIdList,
                object : AuthV4.AuthV4GetProfileListener {
                    override fun onAuthV4GetProfile(
                        result: ResultAPI,
                        profileInfoList: ArrayList<AuthV4.ProfileInfo>?
                    ) {
                        // The connect result is delivered once the profile request has finished
                        mainLooperHandler.post {
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, connectResult.toString())
                            listener?.onAuthV4Connect(connectResult, conflictPlayer)
                        }
                    }
                }
            )
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, connectResult.toString())
                listener?.onAuthV4Connect(connectResult, conflictPlayer)
            }
        }
    }

    internal fun onDisconnectFinish(
        result: ResultAPI,
        apiName: String,
        listener: AuthV4.AuthV4DisconnectListener?
    ) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener?.onAuthV4Disconnect(result)
        }
    }

    /**
     * 플랫폼 제공사에 대한 정보를 전달한다.
     * 플랫폼 인증 지원이 가능한 플랫폼이더라도 기기에 따라 사용 불가능한 플랫폼이 제외된 값을 전달한다.
     * @param result 플랫폼 제공사에 대한 정보를 정상적으로 가지고 왔는지 판단해야 한다.
     * @param providerInfo 플랫폼 제공사에 대한 정보가 전달된다.
     * @param listener 플랫폼 제공사에 대한 정보를 전달하는 콜백
     * */
    internal fun onCheckProviderFinish(
        result: ResultAPI,
        providerInfo: AuthV4.ProviderInfo?,
        apiName: String,
        listener: AuthV4.AuthV4CheckProviderListener?
    ) {
        LoggerImpl.iL(
            AuthV4.TAG, "onConnectFinish - \nresult: $result" +
                    "\nproviderInfo: $providerInfo"
        )
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    fun setFacebookPermission(permission: List<String>?) {
        // A null list is ignored and keeps the previously configured permissions.
        permission?.let {
            com.galvivo.core.Configuration.setFacebookPermissionList(permission)
        }
    }

    /**
     * A canceled setup dialog is reported through the failure path with code AuthV4CancelDialog
     * and an empty message.
     */
    fun onSetupCanceled() {
        onSetupFail(
            ResultAPI(
                -6,
                ResultAPI.Code.AuthV4CancelDialog,
                ""
            )
        )
    }

    fun getMaintenanceModel(
        authV4MaintenanceInfo: AuthV4.AuthV4MaintenanceInfo,
        htmlMessage: String,
        maintenanceDialogType: MaintenanceDialog.MaintenanceDialogType
    ): MaintenanceDialog.MaintenanceModel {
        val action = getMaintenanceActionType(authV4MaintenanceInfo.action)
        val exb: MutableList<MaintenanceDialog.MaintenanceExtraButton> =
            arrayListOf()
        // Extra buttons keep their order; a null list and an empty list both end up as a null
        // extra-button list in the model.
        val exButtons = authV4MaintenanceInfo.exButtons
        if (exButtons != null) {
            for (e in exButtons) {
                exb.add(
                    MaintenanceDialog.MaintenanceExtraButton(
                        getMaintenanceActionType(e.action),
                        e.url,
                        e.button
                    )
                )
            }
        }
        return MaintenanceDialog.MaintenanceModel(
            authV4MaintenanceInfo.title, authV4MaintenanceInfo.message, htmlMessage,
            authV4MaintenanceInfo.button, action, authV4MaintenanceInfo.url, authV4MaintenanceInfo.remainingTime,
            authV4MaintenanceInfo.customerButton, authV4MaintenanceInfo.customerLink, authV4MaintenanceInfo.startDate,
            authV4MaintenanceInfo.endDate, if (exb.isEmpty()) null else exb, maintenanceDialogType
        )
    }

    private fun getMaintenanceActionType(type: AuthV4.AuthV4MaintenanceActionType): MaintenanceDialog.MaintenanceActionType {
        // This `when` is exhaustive with no else branch, so adding a constant to
        // AuthV4MaintenanceActionType fails compilation until it is mapped here.
        return when (type) {
            AuthV4.AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceDialog.MaintenanceActionType.UNDEFINED
            AuthV4.AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceDialog.MaintenanceActionType.TIMEOVER
            AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
            AuthV4.AuthV4MaintenanceActionType.EXIT -> MaintenanceDialog.MaintenanceActionType.EXIT
            AuthV4.AuthV4MaintenanceActionType.DONE -> MaintenanceDialog.MaintenanceActionType.DONE
        }
    }

    private fun printLogRefSDKVersion() {
        // The log runs on a background dispatcher in a scope nothing holds, so it is not cancelled
        // with any caller and may run after this method returns.
        CoroutineScope(Dispatchers.Default).launch {
            LoggerImpl.iL(AuthV4.TAG, "printLogRefSDKVersion")
        }
    }

    fun onStart(activity: Activity) {
        // nothing
    }

    fun onStop(activity: Activity) {
        // nothing
    }

    /**
     * @hide
     * */
    class Agreement : DataModel, Parcelable {
        /**
         * @hide
         */
        var did: String? = null

        /**
         * @hide
         */
        var country: String? = null

        /**
         * @hide
         */
        var show = false

        /**
         * @hide
         */
        var VIEWMODE: ViewMode? = null

        /**
         * @hide
         */
        var type: String? = null

        /**
         * @hide
         */
        var url: String? = null

        /**
         * @hide
         */
        var groupCode: String? = null

        /**
         * @hide
         */
        var version = 0

        /**
         * @hide
         */
        var reviewUrl: String? = null

        /**
         * @hide
         */
        var scheme: String? = null

        /**
         * @hide
         */
        var agreementExUrl: String? = null

        /**
         * @hide
         */
        var parameter: Map<String, String>? = null

        /**
         * @hide
         */
        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?
        ) {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        /**
         * @hide
         */
        constructor(
            did: String?,
            country: String?,
            show: Boolean,
            VIEWMODE: ViewMode,
            type: String?,
            url: String?,
            groupCode: String?,
            version: Int,
            reviewUrl: String?,
            scheme: String?,
            agreementExUrl: String?
        ) {
            // Same as the ten-argument constructor, plus agreementExUrl. Neither constructor sets
            // parameter, so it stays null.
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        /**
         * @hide
         */
        constructor(`in`: Parcel) {
            readFromParcel(`in`)
        }

        /**
         * @hide
         */
        enum class ViewMode(val value: String) {
            /**
             * @hide
             */
            REQUIRE("require"),

            /**
             * @hide
             */
            OPTION("option");

            companion object {
                /**
                 * @hide
                 */
                private val map = HashMap<String, ViewMode>()

                /**
                 * @hide
                 */
                fun getViewMode(key: String?): ViewMode? {
                    return map[key]
                }

                /**
                 * @hide
                 */
                init {
                    // The companion init runs after the enum constants exist, so values() is
                    // complete here and every value string is registered.
                    for (viewMode in values()) {
                        map[viewMode.value] = viewMode
                    }
                }
            }
        }

        /**
         * @hide
         */
        override fun describeContents(): Int {
            // Returns 0 because the parcel holds no file descriptors.
            return 0
        }

        /**
         * @hide
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            // The write order here is the parcel format: readFromParcel must read the same fields
            // in exactly this order and with the same types, so any field added, removed or moved
            // has to change both methods together.
            out.writeString(did)
            out.writeString(country)
            // The Boolean travels as 1 or 0, and the read side treats only 1 as true.
            out.writeInt(if (show) 1 else 0)
            // A null VIEWMODE is written as a null string, and getViewMode(null) finds no entry,
            // so it reads back as null.
            out.writeString(if (VIEWMODE != null) VIEWMODE!!.value else null)
            out.writeString(type)
            out.writeString(url)
            out.writeString(groupCode)
            out.writeInt(version)
            out.writeString(reviewUrl)
            out.writeString(scheme)
        }

        private fun readFromParcel(`in`: Parcel) {
            // Mirrors writeToParcel field for field; one read out of step shifts every later field
            // onto the wrong value.
            did = `in`.readString()
            country = `in`.readString()
            show = `in`.readInt() == 1
            // Only "require" and "option" map back to a constant; any other string yields a null
            // VIEWMODE.
            VIEWMODE = ViewMode.getViewMode(`in`.readString())
            type = `in`.readString()
            url = `in`.readString()
            groupCode = `in`.readString()
            version = `in`.readInt()
            reviewUrl = `in`.readString()
            scheme = `in`.readString()
        }

        /**
         * @hide
         */
        override fun toString(): String {
            return StringBuilder().append("Agreement : \n")
                .append("  did: ").append(did).append("\n")
                .append("  country: ").append(country).append("\n")
                .append("  show: ").append(show).append("\n")
                .append("  VIEWMODE: ").append(VIEWMODE).append("\n")
                .append("  type: ").append(type).append("\n")
                .append("  url: ").append(url).append("\n")
                .append("  groupCode: ").append(groupCode).append("\n")
                .append("  version: ").append(version).append("\n")
                .append("  reviewUrl: ").append(reviewUrl).append("\n")
                .append("  scheme: ").append(scheme).append("\n").toString()
        }

        /**
         * @hide
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {

            /**
             * The companion is named CREATOR so that Android finds the static Creator field that
             * Parcelable needs.
             */
            override fun createFromParcel(parcel: Parcel): Agreement {
                return Agreement(parcel)
            }

            /**
             * The elements are null until the caller fills them.
             */
            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }

        }
    }
}
