package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.StringUtil.toHexByteArray
import com.galvivo.core.StringUtil.toHexString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the SDK reads of the device and the app, and small helpers over Android's APIs.
 */
object Android {
    private val context: Context
        get() = HiveCoreInitializer.initContext

    val OSVersion: String
        get() = Build.VERSION.RELEASE ?: ""

    val OSVersionCode: Int
        get() = Build.VERSION.SDK_INT

    val appVersion: String?
        get() = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()

    @Suppress("DEPRECATION")
    val appVersionCode: Long
        get() = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong() }.getOrDefault(0L)

    /** Hardware identifiers the game lets the SDK use, by name (e.g. "deviceToken"). */
    val hwIds: MutableMap<String, Boolean?> = mutableMapOf()

    fun getCountry(): String = Locale.getDefault().country

    fun getLanguage(): String = Locale.getDefault().language

    fun getDeviceModel(): String = Build.MODEL ?: ""

    fun getPackageName(): String? = context.packageName

    fun getAndroidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** No advertising-id service is part of this SDK: there is no id, and tracking is limited. */
    fun getAdvertisingId(): String? = null

    fun isLimitAdTracking(): Boolean = getAdvertisingId() == null

    /** The phone number, when the game holds the permission to read it. */
    @Suppress("DEPRECATION")
    fun internalGetMobileDeviceNumber(): String? {
        val granted = listOf(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE)
            .any { context.checkCallingOrSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        return runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.line1Number
        }.getOrNull()
    }

    fun getMobileDeviceNumber(): String = internalGetMobileDeviceNumber() ?: ""

    fun isEmulator(): String = (EmulatorDetector.detect() != null || isGPGEmulator()).toString()

    /** Google Play Games for PC. */
    fun isGPGEmulator(): Boolean = isGPGEmulator(context)

    internal fun isGPGEmulator(context: Context): Boolean =
        context.packageManager.hasSystemFeature(EmulatorDetector.GPG_FEATURE)

    fun isRooting(): Boolean =
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su")
            .any { File(it).exists() } || Build.TAGS?.contains("test-keys") == true

    /**
     * Whether Google Play services are on the device, at least at the given version. With ui, the
     * player is told when they are missing.
     */
    @JvmOverloads
    fun isGooglePlayServicesAvailable(context: Context, ui: Boolean = false, minVersion: Int = 0): Boolean {
        val version = runCatching {
            context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES, 0).let {
                @Suppress("DEPRECATION") it.versionCode
            }
        }.getOrNull()
        val available = version != null && version >= minVersion
        if (!available && ui && context is Activity) {
            runOnMainThread {
                android.widget.Toast.makeText(context, "Google Play services are not available.", android.widget.Toast.LENGTH_LONG).show()
            }
        }
        return available
    }

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
    }

    /** Ends the game: its activity closes. */
    fun finish() {
        if (HiveActivity.isActivityInitialized()) HiveActivity.recentActivity.finishAffinity()
    }

    @Suppress("DEPRECATION")
    fun getDisplaySize(activity: Activity): Point = Point().also { activity.windowManager.defaultDisplay.getSize(it) }

    @Suppress("DEPRECATION")
    fun getRealDisplaySize(activity: Activity): Point = Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }

    fun copyToClipboard(context: Context, label: String, text: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** json[key] as a string; a missing key or JSON null gives the default. */
    fun jsonOptString(json: JSONObject?, key: String, defaultValue: String): String =
        if (json == null || !json.has(key) || json.isNull(key)) defaultValue else json.optString(key, defaultValue)

    /** A map (nested maps and lists too) as JSON. */
    fun mapToJSON(map: Map<*, *>?): Any = toJson(map ?: emptyMap<String, Any?>())

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        is Collection<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        is Array<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        else -> value
    }

    /** JSON as a map, nested objects as maps and arrays as lists. */
    fun jsonToMap(json: JSONObject?): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        json?.keys()?.forEach { key -> map[key] = fromJson(json.opt(key)) }
        return map
    }

    fun jsonToList(json: JSONArray?): List<Any?> =
        (0 until (json?.length() ?: 0)).map { fromJson(json!!.opt(it)) }

    /** JSON has one number type: whole numbers come out as Long (ids), the others as Double. */
    private fun fromJson(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is Int -> value.toLong()
        is JSONObject -> jsonToMap(value)
        is JSONArray -> jsonToList(value)
        else -> value
    }

    /** A serializable object as a hex string (how Property keeps objects); empty when there is none. */
    fun serialize(value: Serializable?): String = value?.let {
        runCatching {
            ByteArrayOutputStream().use { bytes ->
                ObjectOutputStream(bytes).use { it.writeObject(value) }
                bytes.toByteArray().toHexString()
            }
        }.getOrNull()
    } ?: ""

    fun deserialize(hexString: String): Any? = runCatching {
        ObjectInputStream(ByteArrayInputStream(hexString.toHexByteArray())).use { it.readObject() }
    }.getOrNull()

    private const val GOOGLE_PLAY_SERVICES = "com.google.android.gms"
}
