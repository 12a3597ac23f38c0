/*
 * Handles a tapped push notification without showing any screen. It reads the notification extras
 * and reports the open over the network only when an "open" value is present. It then records the
 * push and clears the badge and stored messages. Finally it launches either a web URI or a named
 * launcher activity, and finishes.
 */
package com.galvivo.push

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl

/**
 * 受信した画面を表示します。
 * 本Activityは表示されず、通知もクリアされる。
 */
class NotificationMessage : Activity() {

    private val TAG = "NotificationMessage"

    override fun attachBaseContext(newBase: Context?) {
        // If newBase is null, super is never called, so no base context is attached.
        if (newBase != null) {
            super.attachBaseContext(HiveActivity.attachBaseContext(newBase))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extras bundle becomes an empty one, so every lookup below returns null instead
        // of throwing.
        val extras = this.intent.extras ?: Bundle()

        if (!HiveCoreInitializer.isInitContextInitialized()) {
            Configuration.setContext(this.applicationContext)
        }

        // "open" が指定されている場合のみ、opensを実行する
        val notificationBar = extras.getString("open")
        if (notificationBar.isNullOrBlank().not()) {
            PushNetwork.opens(extras) {
                if (it.response.isFailure) {
                    LoggerImpl.wL(Push.TAG, "[${TAG}::onCreate] <PushNetwork.opens> failed ${it.response}")
                    LoggerImpl.wR(Push.TAG, "[${TAG}::onCreate] <PushNetwork.opens> failed")
                }
            }
        }

        PushConfig.saveReceivedPush(this, extras)
        PushConfig.clearBadge(this)
        MsgsOfNoticeID.clearAllMsgs(this)

        // 開こうとしたActivity起動
        val active = extras.getString("active")
        if (active.isNullOrBlank().not() && active!!.length > 3 && active.subSequence(0, 3) == "web") {
            val uri = Uri.parse(active.substring(4))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            this.startActivityCatching(intent) {
                LoggerImpl.e(
                    Push.TAG,
                    "[${TAG}::onCreate] <startActivity> failed activity: $active : $it"
                )
            }
        } else {
            // Falls back to this app's package when no packageName extra is given. className has
            // no fallback, so without it nothing is launched.
            val packageName: String? = extras.getString("packageName") ?: this.application.packageName
            val className = extras.getString("className")
            if (packageName != null && className != null) {
                val componentName = ComponentName(packageName, className)
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                intent.component = componentName
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // All notification extras are passed on to the launched activity.
                intent.putExtras(extras)

                this.startActivityCatching(intent)
            }
        }
        // Every path ends here, so this activity never stays on screen.
        this.finish()
    }
}
