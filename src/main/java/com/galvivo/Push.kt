package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushImpl
import java.io.Serializable
import java.util.ArrayList
import org.json.JSONObject

/**
 * Push API 입니다.
 *
 * Push 설정, 푸시 토큰 조회, 푸시 설정 변경, 로컬 푸시 등록 및 설정을 조회/변경 할 수 있습니다.
 */

object Push {
    @JvmStatic
    val TAG = "Push"

    /**
     * 원격 푸시 수신 정보
     * @property isAgreeNotice 광고성 수신 여부
     * @property isAgreeNight 야간 수신 여부
     */
    class RemotePush : DataModel {
        /**
         * A RemotePush built with the no-arg constructor is agreed to notices but not to night
         * pushes.
         */
        var isAgreeNotice: Boolean = true
        var isAgreeNight = false

        constructor()
        constructor(isAgreeNotice: Boolean, isAgreeNight: Boolean) {
            this.isAgreeNotice = isAgreeNotice
            this.isAgreeNight = isAgreeNight
        }
    }

    /**
     * 백그라운드 푸쉬 설정
     * @property isLocalPushEnabledWhileRunning 로컬 푸시 설정
     * @property isRemotePushEnabledWhileRunning 리모트 푸시 설정
     */
    class PushSetting : DataModel {
        /**
         * Both flags default to false when the no-arg constructor is used.
         */
        var isLocalPushEnabledWhileRunning = false
        var isRemotePushEnabledWhileRunning = false

        constructor()
        /**
         * Parameter order is remote first, then local, the reverse of the field order; swapping
         * the arguments silently flips the two settings.
         */
        constructor(remotePushEnabledWhileRunning: Boolean, localPushEnabledWhileRunning: Boolean) {
            this.isLocalPushEnabledWhileRunning = localPushEnabledWhileRunning
            this.isRemotePushEnabledWhileRunning = remotePushEnabledWhileRunning
        }
    }

    /**
     * 로컬 푸시 등록 정보
     * @property groupId 로컬 notice grouping
     * @property noticeID 알림 ID, 로컬 푸시의 noticeID 로 unregisterLocalPush 합니다. 즉 취소는 noticeID 별로 개별 취소됩니다.
     * @property title 알림 제목
     * @property msg 알림 메세지
     * @property ticker 알림 티커 문구
     * @property after 알림이 표시될 시간. second 단위, 0 부터 시작한다.
     * @property bigmsg 큰 글씨 스타일 알림 메세지
     * @property type 알림창 표시 종류 [normal, bigtext, bigpicture]
     * @property icon 작은 아이콘 PNG 주소
     * @property sound 사운드 재생여부
     * @property active 배너 노출 시, 화면 전환 여부
     * @property broadcastAction 푸시 발동시 발생되는 broadcastAction 명
     * @property buckettype bucket으로 사용할 type
     * @property bucketsize bucket으로 사용할 알림 갯수
     * @property bigpicture type이 bigpicture일 경우 노출될 url
     * @property icon_color 알림창 아이콘 배경색 (rrggbb)
     */
    open class LocalPush : DataModel(), Serializable {
        companion object {
            /**
             * Changing this value makes LocalPush objects serialized earlier fail to deserialize.
             */
            private const val serialVersionUID = 6567070215768967L
        }

        var noticeID = 0
        var title = ""
        var msg = ""
        /**
         * Delay in seconds as a Long, counted from registration; 0 is the earliest value. For
         * example, 3600 means one hour later.
         */
        var after = 0L
        var groupId = ""
        var bigmsg = ""
        var ticker = ""
        var type = ""
        var icon = ""
        var sound = ""
        var active = ""
        var broadcastAction = ""
        var buckettype = 0
        var bucketsize = 6
        var bigpicture = ""
        var icon_color = ""

        /**
         * Copies every field one by one; a new field must be added here and in the JSON overload,
         * or copies will drop it.
         */
        fun setData(localPush: LocalPush) {
            noticeID = localPush.noticeID
            title = localPush.title
            msg = localPush.msg
            after = localPush.after
            groupId = localPush.groupId
            bigmsg = localPush.bigmsg
            ticker = localPush.ticker
            type = localPush.type
            icon = localPush.icon
            sound = localPush.sound
            active = localPush.active
            broadcastAction = localPush.broadcastAction
            buckettype = localPush.buckettype
            bucketsize = localPush.bucketsize
            bigpicture = localPush.bigpicture
            icon_color = localPush.icon_color
        }

        /**
         * Keys missing from the JSON reset fields to defaults instead of keeping current values:
         * strings become "", noticeID and buckettype 0, after 0, bucketsize 6.
         */
        fun setData(jsonPushData: JSONObject) = jsonPushData.let {
            noticeID = jsonPushData.optInt("noticeID")
            title = jsonPushData.optString("title")
            msg = jsonPushData.optString("msg")
            after = jsonPushData.optLong("after", 0L)
            groupId = jsonPushData.optString("groupId")
            bigmsg = jsonPushData.optString("bigmsg")
            ticker = jsonPushData.optString("ticker")
            type = jsonPushData.optString("type")
            icon = jsonPushData.optString("icon")
            sound = jsonPushData.optString("sound")
            active = jsonPushData.optString("active")
            broadcastAction = jsonPushData.optString("broadcastAction")
            buckettype = jsonPushData.optInt("buckettype", 0)
            // Default 6 matches the field initializer, so a missing key and a fresh object agree.
            bucketsize = jsonPushData.optInt("bucketsize", 6)
            bigpicture = jsonPushData.optString("bigpicture")
            icon_color = jsonPushData.optString("icon_color")
        }
    }

    /**
     * 원격 푸시 수신 설정 콜백 인터페이스
     */
    fun interface PushSettingListener {
        /**
         * 등록된 원격 푸시 수신 설정 콜백 함수
         * @param result HIVE API 결과
         * @param pushSetting 원격 푸시 설정 정보
         */
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting)
    }

    /**
     * 원격 푸시 수신 토큰과 수신 설정 콜백 인터페이스
     */
    fun interface RemotePushListener {
        /**
         * 원격 푸쉬 토큰 및 수신 설정 콜백 함수
         * @param result HIVE API 결과
         * @param remotePush 원격 푸시 토큰과 수신 정보
         */
        fun onPushToken(result: ResultAPI, remotePush: RemotePush)
    }

    /**
     * 로컬 푸시 등록 콜백 인터페이스
     */
    fun interface LocalPushListener {
        /**
         * 로컬 푸시 등록 콜백 함수
         * @param result HIVE API 결과
         * @param localPush 등록한 로컬 푸시 정보
         */
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush)
    }

    /**
     * 게임이 백그라운드 실행 시, 로컬 푸시 또는 원격 푸시를 수신할 지 설정 값을
     * 조회하는 함수입니다.
     *
     * @param listener 원격 푸시 수신 설정 콜백 함수
     */
    @JvmStatic
    fun getForegroundPush(listener: PushSettingListener) {
        // Each API logs its call before delegating and its return after PushImpl returns; the
        // result itself reaches the caller only through the listener.
        val strLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, strLog)
        PushImpl.getForegroundPush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 게임이 백그라운드 실행 시, 푸시를 수신할 지 설정 값을 업데이트하는 함수입니다.
     *
     * @param pushSetting 원격 푸쉬 수신 정보.
     * @param listener 원격 푸시 수신 설정 콜백 함수
     */
    @JvmStatic
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener) {
        val strLog = String.format("pushSetting = %s, listener = %s", pushSetting.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, strLog)
        PushImpl.setForegroundPush(pushSetting, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 푸시 토큰과 야간 푸시 정보를 조회하는 함수입니다.
     *
     * @param listener 원격 푸시 토큰과 수신 설정 콜백 함수
     */
    @JvmStatic
    fun getRemotePush(listener: RemotePushListener) {
        val strLog = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, strLog)
        PushImpl.getRemotePush(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 원격푸쉬 토큰과 야간 푸시 정보를 업데이트하는 함수입니다.
     *
     * @param remotePush 원격푸쉬 토큰 및 수신 정보.
     * @param listener 원격 푸시 토큰과 수신 설정 콜백 함수
     */
    @JvmStatic
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener) {
        // remotePush may be null; the safe call makes the log show "null", and the null is still
        // passed on to PushImpl.
        val strLog = String.format("pushToken = %s, listener = %s", remotePush?.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, strLog)
        // Null is forwarded as is; how a missing RemotePush is handled is left to PushImpl.
        PushImpl.setRemotePush(remotePush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 특정 시간 후에 발동할 로컬 푸시 알림을 등록하는 함수입니다.
     *
     * @param localPush 등록할 로컬 푸시 정보
     * @param listener 로컬 푸시 등록 콜백 함수
     */
    @JvmStatic
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {
        // Logs the object through toString, so the log shows only what DataModel's toString
        // prints.
        val strLog = String.format("localPush = %s, listener = %s", localPush.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, strLog)
        PushImpl.registerLocalPush(localPush, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 예약된 로컬 푸시 정보를 취소하는 함수 입니다.
     *
     * @param noticeID local push의 ID
     */
    @JvmStatic
    fun unregisterLocalPush(noticeID: Int) {
        // The value logged under the localPush label is the notice ID.
        val strLog = String.format("localPush = %s", noticeID)
        LoggerImpl.apiCalledLog(TAG, strLog)
        // Cancellation is per noticeID, so pushes registered with the same ID are cancelled
        // together.
        PushImpl.unregisterLocalPush(noticeID)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 지정된 로컬 푸시 목록을 취소 합니다.
     * @param noticeIDs local push 의 ID 목록
     */
    @JvmStatic
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int?>?) {
        // The ID list is not written to the log, only the call and its return.
        LoggerImpl.apiCalledLog(TAG, "")
        // Both the list and its elements may be null; they are forwarded unchanged.
        PushImpl.unregisterLocalPushes(noticeIDs)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 등록된 로컬푸시를 모두 삭제합니다.
     */
    @JvmStatic
    fun unregisterAllLocalPushes() {
        LoggerImpl.apiCalledLog(TAG, "")
        // Removes every registered local push, whatever its noticeID or groupId.
        PushImpl.unregisterAllLocalPush()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 푸시 허용 권한 요청 함수 입니다.
     */
    @JvmStatic
    fun requestPushPermission() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.requestPushPermission()
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
