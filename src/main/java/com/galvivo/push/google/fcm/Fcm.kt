/*
 * Registers the app with Firebase Cloud Messaging using sender IDs fetched from the server.
 * initialize asks PushNetwork.senderId for IDs, removes duplicates, sorts them and uses the first
 * to build a named FirebaseApp, then requests a messaging token. A non-blank token is stored under
 * PushKeys.REGID_FCM along with the sender IDs, and then registerToken is called. Each failing
 * stage is logged and ends the flow. The FirebaseApp is kept in a field, so every later token
 * request reuses the first one built.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.galvivo.standalone.HiveLifecycle

/**
 * Remote push backend for the FCM type, built on the application context by GoogleFcmInitializer
 * and handed to PushImpl.
 */
internal class Fcm(context: Context,
                   remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context,remotePushType) {

    /**
     * Null until getFirebaseApp first runs, then reused for the life of this object.
     */
    private var firebaseApp : FirebaseApp?                      = null


    init {
        // Push counts as enabled as soon as the object exists, and the context is kept for
        // PushConfig and FirebaseApp calls made later from callbacks.
        isEnablePush = true
        baseRemotePushContext = context
        LoggerImpl.d(Push.TAG, "FCM enable.")
    }

    /**
     * Only the super call runs synchronously; everything else happens inside the senderId callback
     * once the server answers.
     */
    override fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(cachedAccount)
        @Suppress("DEPRECATION")
        PushNetwork.senderId { sender, data ->
            if (!sender.response.isFailure && data.isNotEmpty()) {
                LoggerImpl.i(Push.TAG, "[FCM initialize] <PushNetwork.senderId> success")
                try {
                    // The old token and sender IDs are read only for the log lines below.
                    val oldRegistrationID   = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                    val oldSenderIDs        = PushConfig.loadSenderIDs(baseRemotePushContext)
                    var senderIDs: Array<String>?    = null
                    senderIDs = try {
                        // The HashSet drops duplicates, so ["a","b","a"] becomes two IDs; set
                        // order is unspecified, which is why the array is sorted next.
                        val tmpSet = data.toHashSet()
                        tmpSet.toTypedArray().also {
                            LoggerImpl.i(Push.TAG, "[FCM initialize] set unique SenderIDs : ${it.contentToString()}")
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w(Push.TAG, "Wrong SenderIDs : $e")
                        throw e
                    }
                    // Sorting makes the chosen ID and the saved array stable: ["b","a"] becomes
                    // ["a","b"], so "a" is used.
                    senderIDs!!.sort()
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - RegistrationId : $oldRegistrationID")
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - old senderIDs : ${oldSenderIDs.contentToString()}")
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - new senderIDs : ${senderIDs.contentToString()}")
                    if (senderIDs.isNotEmpty()) {
                        LoggerImpl.i(Push.TAG, "[FCM initialize] : regist")
                        // getFlatSenderIds throws IllegalArgumentException on an empty array, and
                        // the outer catch logs it.
                        val senderId = getFlatSenderIds(senderIDs)
                        try {
                            // getFirebaseApp may throw IllegalStateException when creating the
                            // app, which is caught and logged below.
                            val firebaseMessaging = getFirebaseApp(senderId)[FirebaseMessaging::class.java]
                            // The token arrives asynchronously, after initialize has already
                            // returned.
                            firebaseMessaging.token.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    val fcmToken = task.result
                                    LoggerImpl.iL(Push.TAG, "[FCM initialize] - FirebaseMessaging token : $fcmToken")
                                    LoggerImpl.iR(Push.TAG, "[FCM initialize] - FirebaseMessaging token ${fcmToken.length}")
                                    // A blank token stops here before anything is saved, so the
                                    // previously stored sender IDs and token stay unchanged.
                                    if (fcmToken.isNullOrBlank()) {
                                        LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseMessaging getToken. : is Blank")
                                        return@addOnCompleteListener
                                    }

                                    // The sender IDs and token are saved and the properties
                                    // written out before registerToken is called.
                                    PushConfig.saveSenderIDs(baseRemotePushContext , senderIDs)
                                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, fcmToken)
                                    Property.INSTANCE.writeProperties()
                                    registerToken(null, "initialize")
                                } else {
                                    // A failure while logging the task exception is caught and
                                    // logged as well, so it does not escape the listener.
                                    runCatching {
                                        LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : ${task.exception}")
                                    }.onFailure {
                                        LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize throw : $it")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseMessaging getToken. : $e")
                        }
                    } else {
                        registerToken(null, "initialize")
                    }
                } catch (e: Exception) {
                    // Catches anything thrown above, including a rethrown conversion error, so the
                    // callback itself never throws.
                    LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $e")
                }
            } else {
                LoggerImpl.w(Push.TAG, "[FCM initialize] <PushNetwork.senderId> failed - ${sender.response.reason}")
            }
        }
    }


    /**
     * Returns the cached app, or builds one named "hivesdkfcm" with the UrlManager.Fcm API key and
     * the given sender ID. The sender ID only counts on the first call, since later calls return
     * the cached app.
     */
    @Throws(IllegalStateException::class)
    private fun getFirebaseApp(senderId: String? = null): FirebaseApp {
        var tempApp = firebaseApp
        if (tempApp == null) {
            val options = FirebaseOptions.Builder()
                    .setApplicationId( "YOUR_FIREBASE_APPLICATION_ID" )
                    .setProjectId( "YOUR_FIREBASE_PROJECT_ID" )
                    .setApiKey( UrlManager.Fcm.apiKey )
                    .setGcmSenderId(senderId).build()
            // A named app stays separate from the default FirebaseApp. Firebase throws
            // IllegalStateException if a name is initialized twice, so the app is cached after the
            // first call.
            tempApp = FirebaseApp.initializeApp( baseRemotePushContext, options, "hivesdkfcm")
            firebaseApp = tempApp
        }
        return tempApp
    }


    // Returns the first sender ID of the list
    private fun getFlatSenderIds(senderIds: Array<String>?): String {
        // Null or empty input throws. Otherwise, for the sorted array ["a","b"], the result is
        // "a".
        if (senderIds.isNullOrEmpty())
            throw IllegalArgumentException("No senderIds")

        return senderIds[0]
    }
}
