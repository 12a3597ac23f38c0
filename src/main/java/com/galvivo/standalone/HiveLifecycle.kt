/*
 * Holds the SDK's process-wide setup and sign-in state and passes lifecycle events on to
 * registered listeners. Callers report setup, initialization, sign-in, sign-out, URI and reset
 * events through the on... methods. Each of these updates the shared account object. Setup and
 * sign-in also store a serialized copy of the account through Property, and sign-out removes it,
 * before every queued listener is notified. Network callbacks registered when the object is first
 * accessed keep networkAvailable current and send changes to the same listeners.
 */
package com.galvivo.standalone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.core.content.ContextCompat
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Platform
import com.galvivo.core.asBytes
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

object HiveLifecycle {
    /**
     * Only onSetupFinished clears this; onInitializeFinished reads it to choose vidType "v0" or
     * "v1".
     */
    var isStandAlone = true
    var isSetup = false
    var isInitializeSdkV1 = false
    var isInitializeSdkV4 = false
    var hiveConfigProviders: JSONObject? = null

    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"
    /**
     * Starts with no vid or uid, so isSignOut is true until onSignIn assigns an account.
     */
    var account: HiveAccount = HiveAccount().apply { vidType = "v0" }
        set(value) {
            // The setter builds a fresh HiveAccount from the listed fields rather than keeping the
            // caller's object. The current vidType is read first so that a null vidType in the new
            // value keeps the old one: current "v4" with incoming null gives "v4".
            val vidTypeTemp = field.vidType
            val temp = HiveAccount()
            temp.vid = value.vid
            temp.uid = value.uid
            // Because temp is fresh, a null did in the new value leaves the result's did null
            // rather than keeping the previous did.
            value.did?.let { temp.did = it }
            temp.vidType = value.vidType ?: vidTypeTemp
            temp.accessToken = value.accessToken
            temp.uidSession = value.uidSession
            field = temp
        }
    /**
     * True once any of the setup or initialization paths has completed.
     */
    val isSdkSetup: Boolean
        get() = isInitializeSdkV1 || isInitializeSdkV4 || isSetup
    val isSignIn: Boolean
        get() = !isSignOut
    /**
     * Counts as signed out only when both vid and uid are null or blank; either one present means
     * signed in.
     */
    val isSignOut: Boolean
        get() = account.vid.isNullOrBlank() && account.uid.isNullOrBlank()

    val recentHiveAccount: HiveAccount?
        get() = runCatching {
            Property.INSTANCE.getValue(hlcKey_recentHiveAccount)?.let {
                Android.deserialize(it) as? HiveAccount
            }
        }.getOrNull()

    /**
     * The queue allows duplicates, so a listener registered twice is notified twice. Its iteration
     * is weakly consistent, so a listener added during dispatch may or may not receive that event.
     */
    private val hiveLifecycleList = ConcurrentLinkedQueue<HiveLifecycleListener>()
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.add(listener)
    }

    fun unregisterActivityLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.remove(listener)
    }

    /**
     * A null cachedAccount leaves any previously stored recent account in place.
     */
    fun onSetupFinished(hiveConfigProviders: JSONObject, cachedAccount: HiveAccount?, did: String?) {
        isStandAlone = false
        HiveLifecycle.isSetup = true
        HiveLifecycle.hiveConfigProviders = hiveConfigProviders
        // This changes the current account in place, bypassing the copying setter, so vid and uid
        // are kept.
        account.did = did
        account.vidType = "v4"
        if (cachedAccount != null) {
            Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(cachedAccount))
            Property.INSTANCE.writeProperties()
        }
        for (listener in hiveLifecycleList) {
            listener.onSetupFinished()
        }
    }

    /**
     * isSdkV1 chooses which flag is set. A null hiveConfigProviders overwrites any value stored by
     * setup. vidType is "v1" only if onSetupFinished ran earlier.
     */
    fun onInitializeFinished(hiveConfigProviders: JSONObject?, did: String?, isSdkV1: Boolean = false) {
        if (isSdkV1) {
            isInitializeSdkV1 = true
        } else {
            isInitializeSdkV4 = true
        }
        HiveLifecycle.hiveConfigProviders = hiveConfigProviders
        account.did = did
        account.vidType = if (isStandAlone) "v0" else "v1"
        for (listener in hiveLifecycleList) {
            listener.onInitializeFinished()
        }
    }

    fun onSignIn(hiveAccount: HiveAccount) {
        // The setter stores a copy, while the original hiveAccount is what gets serialized and
        // passed to listeners.
        account = hiveAccount
        Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(hiveAccount))
        Property.INSTANCE.writeProperties()
        for (listener in hiveLifecycleList) {
            listener.onSignIn(hiveAccount)
        }
    }

    /**
     * Clears identity and tokens but keeps did and vidType, unlike onReset.
     */
    fun onSignOut() {
        account.vid = null
        account.uid = null
        account.accessToken = null
        account.uidSession = null
        Property.INSTANCE.removeValue(hlcKey_recentHiveAccount)
        Property.INSTANCE.writeProperties()
        for (listener in hiveLifecycleList) {
            listener.onSignOut()
        }
    }

    fun onProcessUri(uri: String) {
        for (listener in hiveLifecycleList) {
            listener.onProcessUri(uri)
        }
    }

    /**
     * Clears every account field but leaves the stored recent account and the setup flags
     * untouched.
     */
    fun onReset() {
        account.reset()
        for (listener in hiveLifecycleList) {
            listener.onReset()
        }
    }

    /**
     * Every method has an empty default, so a listener overrides only the events it needs.
     */
    interface HiveLifecycleListener {
        fun onSetupFinished() {}
        fun onInitializeFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
        fun onProcessUri(uri: String) {}
        fun onReset() {}
        fun onNetworkAvailable(isAvailable: Boolean) {}
    }


    /**
     * Taken from a single reading when the object is initialized; after that, only the network
     * callback updates it.
     */
    var networkAvailable = Platform.readNetworkType() != "notConnected"

    fun onNetworkAvailable(isAvailable: Boolean) {
        for (listener in hiveLifecycleList) {
            listener.onNetworkAvailable(isAvailable)
        }
    }

    /**
     * Both handlers set networkAvailable before notifying listeners, so a listener that reads it
     * sees the new state.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            LoggerImpl.d("[HiveLifecycle] The default network is now: $network (${Platform.readNetworkType()})")
            networkAvailable = true
            onNetworkAvailable(true)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            LoggerImpl.d("[HiveLifecycle] The application no longer has a default network. The last default network was $network (${Platform.readNetworkType()})")
            networkAvailable = false
            onNetworkAvailable(false)
        }
    }

    /**
     * Runs on first access to HiveLifecycle using HiveCoreInitializer.initContext. A failure
     * inside registration is only logged, and networkAvailable keeps its initial reading.
     */
    init {
        // network change listener
        registerNetworkCallback()
    }

    private fun registerNetworkCallback(context: Context = HiveCoreInitializer.initContext, callback: ConnectivityManager.NetworkCallback = networkCallback) {
        runCatching {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }
            ContextCompat.getSystemService(context, ConnectivityManager::class.java)?.let {
                // On API 24 and later the callback follows the system default network. Older
                // versions instead register a request for internet-capable networks on the listed
                // transports, so the callbacks fire for each matching network.
                if (Build.VERSION.SDK_INT >= 24) {
                    it.registerDefaultNetworkCallback(callback)
                } else {
                    val request = NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                        .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                        .build()
                    it.registerNetworkCallback(request, callback)
                }
            } ?: throw  Exception("getSystemService(ConnectivityManager) failed.")
        }.onFailure {
            LoggerImpl.w("[HiveLifecycle] registerNetworkCallback failed. $it")
        }
    }

    /**
     * Must receive the same callback instance that was registered; it repeats the permission check
     * used at registration.
     */
    internal fun unregisterNetworkCallback(context: Context = HiveCoreInitializer.initContext, callback: ConnectivityManager.NetworkCallback = networkCallback) {
        runCatching {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_DENIED) {
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }
            ContextCompat.getSystemService(context, ConnectivityManager::class.java)?.let {
                it.unregisterNetworkCallback(callback)
            } ?: throw  Exception("getSystemService(ConnectivityManager) failed.")
        }.onFailure {
            LoggerImpl.w("[HiveLifecycle] unregisterNetworkCallback failed. $it")
        }
    }

    open class HiveAccount(): DataModel(), Serializable {
        open var vid: String? = null
        open var uid: String? = null
        open var did: String? = null
        open var vidType: String? = null
        open var accessToken:String? = null
        open var uidSession:String? = null

        internal fun reset() {
            vid = null
            uid = null
            did = null
            vidType = null
            accessToken = null
            uidSession = null
        }

        /**
         * vid takes precedence over uid.
         */
        fun getAccountId(): String? {
            return vid ?: uid
        }

        fun getAccountUuid(): String? {
            return getAccountId()?.run {
                // Hashes the namespace bytes followed by the id's UTF-8 bytes into a name-based
                // UUID, so the same id always maps to the same UUID.
                UUID.nameUUIDFromBytes(namespace + toByteArray()).toString()
            }
        }

        companion object {
            private const val serialVersionUID = 35228372852124L
            /**
             * Built once from a fixed UUID's bytes plus "HiveSDK", hashed the same way and
             * converted back to bytes with asBytes.
             */
            private val namespace = UUID.nameUUIDFromBytes(
                UUID.fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8").asBytes() + "HiveSDK".toByteArray()
            ).asBytes()
        }
    }
}
