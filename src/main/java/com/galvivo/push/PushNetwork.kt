package com.galvivo.push

import android.os.Bundle
import com.galvivo.Push
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.push.Confirm
import com.galvivo.protocol.push.Sender
import com.galvivo.protocol.push.TokenReg
import com.galvivo.standalone.HiveLifecycle

/** The push server calls that the remote push modules make. */
internal object PushNetwork {
    /**
     * Registers the device's push token (FCM is the only kind) for the account: the given one,
     * else the signed-in one. False when there is no token yet, so nothing was sent.
     */
    fun tokens(
        cachedAccount: HiveLifecycle.HiveAccount?,
        remotePush: Push.RemotePush?,
        remotePushType: PushImpl.RemotePushType,
        logMessage: String,
        callback: (TokenReg) -> Unit,
    ): Boolean {
        val token = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
        if (token.isNullOrBlank()) return false
        val account = cachedAccount ?: HiveLifecycle.account
        Protocol { TokenReg() }
            .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .setParam(HiveKeys.KEY_did, account.did)
            .setParam(HiveKeys.KEY_vid, account.vid)
            .setParam(HiveKeys.KEY_os, Platform.getPlatform())
            .setParam(HiveKeys.KEY_vidstatus, logMessage)
            .setParam(HiveKeys.KEY_gcm_token, token)
            .setParam(HiveKeys.KEY_device, Android.getDeviceModel())
            .setParam(HiveKeys.KEY_country, Android.getCountry())
            .setParam(HiveKeys.KEY_language, Android.getLanguage())
            .setParam(HiveKeys.KEY_appver, Android.appVersion)
            .request(callback)
        return true
    }

    /** The game's push sender ids (the server gives them as one comma-separated text). */
    @Deprecated("The v1 sender call; FCM still takes its sender id from it.")
    fun senderId(callback: (Sender, List<String>) -> Unit) {
        Protocol { Sender() }
            .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .request { sender -> callback(sender, sender.response.sender.split(',').map { it.trim() }.filter { it.isNotEmpty() }) }
    }

    /** Tells the server that the player opened the push the extras describe. */
    fun opens(extras: Bundle, callback: (Confirm) -> Unit) {
        val account = HiveLifecycle.account
        Protocol { Confirm() }
            .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .setParam(HiveKeys.KEY_did, account.did)
            .setParam(HiveKeys.KEY_vid, account.vid)
            .setParam(HiveKeys.KEY_country, Android.getCountry())
            .setParam(HiveKeys.KEY_language, Android.getLanguage())
            .setParam(HiveKeys.KEY_sendtype, extras.getString("sendtype") ?: "")
            .setParam(HiveKeys.KEY_bulk_id, extras.getString("bulk_id") ?: "")
            .request(callback)
    }
}
