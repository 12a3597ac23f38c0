package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import androidx.startup.Initializer
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.protocol.authv4.AuthV4
import com.galvivo.standalone.HiveLifecycle

/**
 * The device management module, registered at app start: the devices the player's account is
 * used on, each renamed or removed from a plain list. When the account has no phone yet, the
 * server asks for the SMS check first: the phone number, the code sent to it, then this device is
 * set as the account's. This device is known to the server by its device id.
 */
class DeviceManagementInitializer : Initializer<DeviceManagementInitializer>, DeviceManagement {
    override fun create(context: Context): DeviceManagementInitializer {
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)

    override fun getVersionInfo(): Map<String, String> = emptyMap()

    private val main = Handler(Looper.getMainLooper())

    override fun show(activity: Activity, account: HiveLifecycle.HiveAccount, isEmailVerify: Boolean, listener: (ResultAPI) -> Unit) {
        // deviceGet and deviceGetSeq wait for the server, so they run off the main thread.
        Thread {
            val devices = DeviceManagementNetwork.deviceGet(account)
            val seq = DeviceManagementNetwork.deviceGetSeq(account, account.did.orEmpty()).seq
            main.post {
                when {
                    !devices.isSuccess -> listener(failure(devices))
                    devices.getPhoneNumber().isBlank() -> smsCheck(activity, account) { result ->
                        if (result.isSuccess) show(activity, account, isEmailVerify, listener) else listener(result)
                    }
                    else -> showList(activity, account, devices.getDevice(), seq, isEmailVerify, listener)
                }
            }
        }.start()
    }

    private fun failure(response: AuthV4.AuthV4Response) =
        ResultAPI(-8, ResultAPI.Code.AuthV4ServerResponseError, "${response.resultCode} ${response.resultMsg}")

    /** The account's devices; this one is marked. Leaving the list ends the screen. */
    private fun showList(activity: Activity, account: HiveLifecycle.HiveAccount, devices: org.json.JSONArray?, thisSeq: String, isEmailVerify: Boolean, listener: (ResultAPI) -> Unit) {
        val list = (0 until (devices?.length() ?: 0)).map { devices!!.getJSONObject(it) }
        val names = list.map { device ->
            device.optString("device_name") + if (device.optString("seq") == thisSeq) " (this device)" else ""
        }
        val again = { result: AuthV4.AuthV4Response ->
            if (result.isSuccess) show(activity, account, isEmailVerify, listener) else main.post { listener(failure(result)) }
        }
        AlertDialog.Builder(activity)
            .setTitle("Devices")
            .setItems(names.toTypedArray()) { _, which ->
                val seq = list[which].optString("seq")
                val choices = if (seq == thisSeq) arrayOf("Rename") else arrayOf("Rename", "Remove")
                AlertDialog.Builder(activity).setTitle(names[which]).setItems(choices) { _, choice ->
                    if (choice == 1) {
                        DeviceManagementNetwork.deviceDelete(account, seq) { again(it) }
                    } else {
                        ask(activity, "Device name", InputType.TYPE_CLASS_TEXT, { listener(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog)) }) { name ->
                            DeviceManagementNetwork.deviceModify(account, seq, name) { again(it) }
                        }
                    }
                }.setOnCancelListener { showList(activity, account, devices, thisSeq, isEmailVerify, listener) }.show()
            }
            .setOnCancelListener { listener(ResultAPI()) }
            .show()
    }

    /** The SMS check: the code sent to the phone proves it, then this device is set as the account's. */
    private fun smsCheck(activity: Activity, account: HiveLifecycle.HiveAccount, done: (ResultAPI) -> Unit) {
        val cancel = { done(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog)) }
        ask(activity, "Phone number", InputType.TYPE_CLASS_PHONE, cancel) { phone ->
            DeviceManagementNetwork.smsSend(account, null, phone, "setUser") { sent ->
                if (!sent.isSuccess) return@smsSend done(failure(sent))
                ask(activity, "Code sent to $phone", InputType.TYPE_CLASS_NUMBER, cancel) { code ->
                    DeviceManagementNetwork.smsVerify(account, sent.signature, code) { verified ->
                        if (!verified.isSuccess) return@smsVerify done(failure(verified))
                        DeviceManagementNetwork.deviceSetUser(account, null, phone, sent.signature, account.did, Android.getDeviceModel()) { set ->
                            LoggerImpl.d("[DeviceManagement] set user: ${set.resultCode}")
                            done(if (set.isSuccess) ResultAPI() else failure(set))
                        }
                    }
                }
            }
        }
    }

    private fun ask(activity: Activity, title: String, inputType: Int, cancel: () -> Unit, answer: (String) -> Unit) {
        val field = EditText(activity).apply { this.inputType = inputType }
        AlertDialog.Builder(activity).setTitle(title).setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ -> answer(field.text.toString()) }
            .setOnCancelListener { cancel() }
            .show()
    }
}
