/*
 * Sends authentication device-management and SMS-verification requests, one function per server
 * call. Each function builds a new Protocol for its request type and adds the Authorization header
 * and account identity parameters only when the account has an access token. It then adds the
 * configured app id and the call's own parameters, and sends the request. Eight functions pass the
 * response to a listener. deviceGet and deviceGetSeq instead return the response from request()
 * directly. No state is kept between calls; the app id, platform and device model are read fresh
 * each time.
 */
package com.galvivo.authv4.devicemanagement

import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.DeviceAdd
import com.galvivo.protocol.authv4.DeviceDelete
import com.galvivo.protocol.authv4.DeviceDeleteUser
import com.galvivo.protocol.authv4.DeviceGet
import com.galvivo.protocol.authv4.DeviceGetSeq
import com.galvivo.protocol.authv4.DeviceModify
import com.galvivo.protocol.authv4.DeviceModifyUser
import com.galvivo.protocol.authv4.DeviceSetUser
import com.galvivo.protocol.authv4.SmsSend
import com.galvivo.protocol.authv4.SmsVerify
import com.galvivo.standalone.HiveLifecycle

/**
 * Holds no fields, so every call builds its own request from its arguments plus
 * Configuration.appId, Platform.getPlatform() and Android.getDeviceModel().
 */
object DeviceManagementNetwork {
    // auth v4 device add
    fun deviceAdd(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        deviceKey: String,
        deviceName: String,
        listener: (DeviceAdd.DeviceAddResponse) -> Unit,
    ) {
        val protocol = Protocol<DeviceAdd>()

        // The header, player_id and vid_type are added only for a non-null accessToken. With a
        // null token the request still goes out, carrying just the app id and this function's own
        // parameters, with no account identity. The same guard opens every function here.
        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_signature, signature)
        protocol.setParam(HiveKeys.KEY_device_key, deviceKey)
        protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
        protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        protocol.setParam(HiveKeys.KEY_device_name, deviceName)

        // The result reaches the caller only through listener, which gets it.response from the
        // request callback; the function itself returns Unit.
        protocol.request { listener(it.response) }
    }

    // auth v4 device delete
    fun deviceDelete(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        listener: (DeviceDelete.DeviceDeleteResponse) -> Unit,
    ) {

        val protocol = Protocol<DeviceDelete>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        // seq is sent exactly as given, with no blank check, so an empty string is still passed to
        // setParam.
        protocol.setParam(HiveKeys.KEY_seq, seq)

        protocol.request { listener(it.response) }
    }

    // auth v4 device deleteUser
    fun deviceDeleteUser(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        listener: (DeviceDeleteUser.DeviceDeleteUserResponse) -> Unit,
    ) {

        val protocol = Protocol<DeviceDeleteUser>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_signature, signature)

        protocol.request { listener(it.response) }
    }

    // auth v4 device get
    fun deviceGet(account: HiveLifecycle.HiveAccount): DeviceGet.DeviceGetResponse {

        val protocol = Protocol<DeviceGet>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)

        // Uses the callback-free request() and returns its response, so callers take the result as
        // a return value rather than through a listener; deviceGetSeq works the same way.
        return protocol.request().response
    }

    // auth v4 device getseq
    fun deviceGetSeq(
        account: HiveLifecycle.HiveAccount,
        deviceKey: String,
    ): DeviceGetSeq.DeviceGetSeqResponse {

        val protocol = Protocol<DeviceGetSeq>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
            // device_key sits inside the token guard, so it is sent only with a token. With a null
            // accessToken this request carries nothing but appid, even though deviceKey was given.
            protocol.setParam(HiveKeys.KEY_device_key, deviceKey)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)

        return protocol.request().response
    }

    // auth v4 device modify
    fun deviceModify(
        account: HiveLifecycle.HiveAccount,
        seq: String,
        deviceName: String,
        listener: (DeviceModify.DeviceModifyResponse) -> Unit,
    ) {

        val protocol = Protocol<DeviceModify>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
            // seq and device_name are likewise inside the token guard. Without a token neither the
            // target entry nor the new name is sent, only appid.
            protocol.setParam(HiveKeys.KEY_seq, seq)
            protocol.setParam(HiveKeys.KEY_device_name, deviceName)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)

        protocol.request { listener(it.response) }
    }

    // auth v4 device modifyUser
    fun deviceModifyUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceModifyUser.DeviceModifyUserResponse) -> Unit,
    ) {

        val protocol = Protocol<DeviceModifyUser>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)

        // A phone code that is null, empty or whitespace only, such as "  ", is left out of the
        // request entirely rather than sent as an empty value, while "82" is passed through
        // unchanged. phoneNumber gets the same filter below, as do the phone fields in
        // deviceSetUser and smsSend.
        phoneCode
            ?.takeIf { it.isNotBlank() }
            ?.let { protocol.setParam(HiveKeys.KEY_phone_code, it) }

        phoneNumber
            ?.takeIf { it.isNotBlank() }
            ?.let { protocol.setParam(HiveKeys.KEY_phone_number, it) }

        protocol.setParam(HiveKeys.KEY_signature, signature)
        // deviceKey and deviceName are nullable but go straight to setParam, without the blank
        // filter applied to the phone fields, so a null here is handed to setParam as is.
        protocol.setParam(HiveKeys.KEY_device_key, deviceKey)
        protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
        protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        protocol.setParam(HiveKeys.KEY_device_name, deviceName)

        protocol.request { listener(it.response) }
    }

    // auth v4 device setUser
    fun deviceSetUser(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        signature: String,
        deviceKey: String?,
        deviceName: String?,
        listener: (DeviceSetUser.DeviceSetUserResponse) -> Unit,
    ) {

        // Takes the same parameters and sets the same keys in the same order as deviceModifyUser,
        // differing only in the DeviceSetUser request type. An edit to either parameter list has
        // to be repeated by hand in the other.
        val protocol = Protocol<DeviceSetUser>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)

        phoneCode
            ?.takeIf { it.isNotBlank() }
            ?.let { protocol.setParam(HiveKeys.KEY_phone_code, it) }

        phoneNumber
            ?.takeIf { it.isNotBlank() }
            ?.let { protocol.setParam(HiveKeys.KEY_phone_number, it) }

        protocol.setParam(HiveKeys.KEY_signature, signature)
        protocol.setParam(HiveKeys.KEY_device_key, deviceKey)
        protocol.setParam(HiveKeys.KEY_os, Platform.getPlatform())
        protocol.setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
        protocol.setParam(HiveKeys.KEY_device_name, deviceName)

        protocol.request { listener(it.response) }
    }

    // auth v4 sms send
    fun smsSend(
        account: HiveLifecycle.HiveAccount,
        phoneCode: String?,
        phoneNumber: String?,
        useApi: String,
        listener: (SmsSend.SmsSendResponse) -> Unit,
    ) {

        val protocol = Protocol<SmsSend>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)

        phoneCode
            ?.takeIf { it.isNotBlank() }
            ?.let { protocol.setParam(HiveKeys.KEY_phone_code, it) }

        phoneNumber
            ?.takeIf { it.isNotBlank() }
            ?.let { protocol.setParam(HiveKeys.KEY_phone_number, it) }

        // The type value is the fixed string "DEVICE" for every SMS sent from here, while useApi
        // is forwarded unchanged from the caller.
        protocol.setParam(HiveKeys.KEY_type, "DEVICE")
        protocol.setParam(HiveKeys.KEY_use_api, useApi)

        protocol.request { listener(it.response) }
    }

    // auth v4 sms verify
    fun smsVerify(
        account: HiveLifecycle.HiveAccount,
        signature: String,
        code: String,
        listener: (SmsVerify.SmsVerifyResponse) -> Unit,
    ) {

        val protocol = Protocol<SmsVerify>()

        account.accessToken?.let {
            protocol.setHeader(HiveKeys.KEY_Authorization, it)
            protocol.setParam(HiveKeys.KEY_player_id, account.vid)
            protocol.setParam(HiveKeys.KEY_vid_type, account.vidType)
        }

        protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
        protocol.setParam(HiveKeys.KEY_signature, signature)
        // signature and code are sent verbatim with no blank check, unlike the filtered phone
        // fields in smsSend, so an empty code still reaches setParam.
        protocol.setParam(HiveKeys.KEY_code, code)

        protocol.request { listener(it.response) }
    }
}
