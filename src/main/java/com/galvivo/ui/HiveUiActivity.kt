/*
 * Hosts an activity whose behavior comes entirely from an OnActivityLifecycle callback kept in a
 * process-wide SparseArray. Every launch function goes through innerLaunchForResult. It registers
 * the callback under a random index, writes that index and an orientation into a copy of the
 * intent, and starts the activity on the main thread. Each lifecycle override looks the callback
 * up by the index in its intent and forwards the event. The entry is removed in onDestroy unless
 * recreate() flagged it, so a recreated instance carrying the same intent finds the same callback.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.SparseArray
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.core.Configuration
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.core.startActivityForResultCatching
import java.security.SecureRandom

open class HiveUiActivity : AppCompatActivity() {
    private val tag = "HiveUiActivity"

    /**
     * Read from the intent on first use, so a recreated instance started with the same intent
     * resolves to the same registry slot; a missing extra yields 0.
     */
    private val activityIndex: Int by lazy {
        intent.getIntExtra(HIVE_UI_ACTIVITY_INDEX, 0)
    }

    private var viewResizer: ViewResizer? = null

    companion object {
        const val HIVE_UI_ACTIVITY_ORIENTATION = "hive_ui_activity_orientation"

        @Suppress("SpellCheckingInspection")
        const val HIVE_UI_ACTIVITY_CHILD_STYLE = "hive_ui_activity_child_style"

        const val HIVE_UI_ACTIVITY_WINDOW_RESIZE_ON_KEYBOARD = "hive_ui_activity_window_resize_on_keyboard"

        /**
         * 이 플래그를 설정할 경우 HiveUiNonClearActivity로 시작합니다.
         */
        const val IS_HIVE_UI_NOT_CLEAR_BACKGROUND = "hive_ui_clear_background"

        /**
         * Shared by all instances in the process; an entry lives from launch until onDestroy of an
         * instance that was not recreated, and writes to it are made while holding the array's own
         * lock.
         */
        private val HiveUiActivityListenerArray = SparseArray<OnActivityLifecycle>()

        private const val HIVE_UI_ACTIVITY_INDEX = "hive_ui_activity_index"

        fun launch(context: Context, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(
                context = context,
                callback = onActivityLifecycle
            )
        }

        fun launch(context: Context, intent: Intent? = null, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(
                context = context,
                intent = intent,
                callback = onActivityLifecycle
            )
        }

        fun launchForResult(activity: Activity, intent: Intent? = null, requestCode: Int, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(
                context = activity,
                intent = intent,
                requestCode = requestCode,
                callback = onActivityLifecycle
            )
        }

        private fun innerLaunchForResult(
            context: Context,
            intent: Intent? = null,
            requestCode: Int? = null,
            callback: OnActivityLifecycle
        ) {
            // 새 액티비티 인덱스와 콜백을 등록
            val activityIndex = synchronized(HiveUiActivityListenerArray) {
                val index = getUniqueIndex()
                HiveUiActivityListenerArray.append(
                    index,
                    callback
                )
                index
            }

            // intent 복사
            val newIntent = if (intent != null) {
                // Copying keeps setClass, addFlags and putExtra below from changing the caller's
                // Intent object.
                Intent(intent)
            } else {
                Intent()
            }

            // 액티비티 호출을 위한 인텐트 생성(액티비티 생성)
            if (newIntent.getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false)) {
                newIntent.setClass(context, HiveUiNonClearActivity::class.java)
            } else {
                newIntent.setClass(context, HiveUiActivity::class.java)
            }

            // 새 액티비티를 현재 태스크의 새 태스크에 생성
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            newIntent.putExtra(HIVE_UI_ACTIVITY_INDEX, activityIndex)

            var isActivity = false
            if (context is Activity) {
                isActivity = true
            }

            // A caller-supplied orientation extra wins; only when it is absent is the default
            // taken from Util.getSystemScreenOrientation, given the activity (or null) and
            // Configuration.hiveOrientation.
            newIntent.putExtra(
                HIVE_UI_ACTIVITY_ORIENTATION, newIntent.getIntExtra(
                    HIVE_UI_ACTIVITY_ORIENTATION, Util.getSystemScreenOrientation(
                        if (isActivity == true) context as Activity else null,
                        Configuration.hiveOrientation
                    )
                )
            )

            // Only launchForResult passes a requestCode, and it always passes an Activity, so
            // results come back only on that path; launch() starts without a result even when
            // given an Activity.
            if (isActivity == true && requestCode != null) {
                // 새 액티비티에 열 때 결과를 호출자에게 반환

                // 액티비티의 메인 루퍼에서 startActivity 호출 보장
                (context as Activity).runOnUiThread {
                    context.startActivityForResultCatching(newIntent, requestCode)
                }
            } else {
                // 안드로이드 메인 스레드에서 startActivity 호출 보장
                Handler(Looper.getMainLooper()).post {
                    context.startActivityCatching(newIntent)
                }
            }
        }

        /**
         * 유니크 인덱스를 반환
         */
        private fun getUniqueIndex(): Int {
            // Must be called while holding the HiveUiActivityListenerArray lock. nextInt(65500)
            // yields 0..65499, and the loop draws again while the slot is taken, e.g. if 1234 is
            // in use, another value is drawn.
            var index: Int

            do {
                index = SecureRandom().nextInt(65500)
                if (index < 0) {
                    index = -index
                }
            } while (HiveUiActivityListenerArray[index] != null)

            return index
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        Logger.d(tag, "$tag ${hashCode()} - attachBaseContext()")

        // The base context is attached only after passing through HiveContext.wrap with
        // Configuration.gameLanguage; a null newBase skips super.attachBaseContext.
        newBase?.let {
            super.attachBaseContext(
                HiveContext.wrap(
                    it,
                    Configuration.gameLanguage
                )
            )
        }
    }

    /**
     * The theme and child style are applied before super.onCreate because AppCompat reads theme
     * attributes there; applyStyle with force=true lets the child style override attributes of the
     * base theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onCreate()")

        // 이 액티비티가 떠있는 동안에는 디바이스 화면이 꺼지지 않게 플래그 설정
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 디바이스 화면 방향을 이 액티비티에서 관리하도록 설정
        setOrientation(intent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_BEHIND))

        // 디바이스 화면 전환 애니메이션 효과가 없도록 함
        overridePendingTransition(0, 0)

        // 추가로 적용할 스타일 이름
        val hiveChildStyle = intent.getStringExtra(HIVE_UI_ACTIVITY_CHILD_STYLE)

        // Translucent 테마 적용
        setTheme(R.style.Theme_Hive_AppCompat_Translucent)

        // 별도의 스타일을 사용하는 화면에서 HiveUI Activity를 사용할 경우 해당 스타일을 사용하도록 설정
        theme.applyStyle(Resource.getHiveStyleId(this, hiveChildStyle), true)

        // 상위 클래스 메소드 호출
        super.onCreate(savedInstanceState)

        // 액티비티 생명주기 콜백 호출
        HiveUiActivityListenerArray.get(activityIndex)?.onCreate(this, savedInstanceState)
            ?: finish()

        // Cleared on every creation so that a later ordinary destroy of this instance deletes the
        // registry entry.
        HiveUiActivityListenerArray.get(activityIndex)?.isRecreated = false

        if (intent.getBooleanExtra(HIVE_UI_ACTIVITY_WINDOW_RESIZE_ON_KEYBOARD, false)) {
            // Created only when the keyboard-resize extra is true; it is started in onResume and
            // stopped in onPause.
            viewResizer = ViewResizer(this)
        }

        // 시스템 UI(액션바) 숨기기 설정
        supportActionBar?.hide()
        Util.hideSystemUI(window)
    }

    override fun onRestart() {
        Logger.d(tag, "$tag ${hashCode()} - onRestart()")

        super.onRestart()

        HiveUiActivityListenerArray.get(activityIndex)?.onRestart(this)
    }

    override fun onStart() {
        Logger.d(tag, "$tag ${hashCode()} - onStart()")

        super.onStart()

        HiveUiActivityListenerArray.get(activityIndex)?.onStart(this)
    }

    override fun onNewIntent(intent: Intent) {
        Logger.d(tag, "$tag ${hashCode()} - onNewIntent()")

        super.onNewIntent(intent)

        HiveUiActivityListenerArray.get(activityIndex)?.onNewIntent(this, intent)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onRestoreInstanceState()")

        super.onRestoreInstanceState(savedInstanceState, persistentState)

        HiveUiActivityListenerArray.get(activityIndex)?.onRestoreInstanceState(this, savedInstanceState, persistentState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Logger.d(tag, "$tag ${hashCode()} - onRestoreInstanceState()")

        super.onRestoreInstanceState(savedInstanceState)

        HiveUiActivityListenerArray.get(activityIndex)?.onRestoreInstanceState(this, savedInstanceState, null)
    }

    override fun onResume() {
        Logger.d(tag, "$tag ${hashCode()} - onResume()")

        super.onResume()

        HiveUiActivityListenerArray.get(activityIndex)?.onResume(this)

        viewResizer?.start()
    }

    /**
     * The callback writes into outState first, so its values are in the bundle when super saves
     * it.
     */
    @Suppress("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        Logger.d(tag, "$tag ${hashCode()} - onSaveInstanceState()")

        HiveUiActivityListenerArray.get(activityIndex)?.onSaveInstanceState(this, outState)

        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        Logger.d(tag, "$tag ${hashCode()} - onPause()")

        // On the way down the callback runs before super, mirroring onCreate, onStart and
        // onResume, where super runs first.
        HiveUiActivityListenerArray.get(activityIndex)?.onPause(this)

        viewResizer?.stop()

        super.onPause()
    }

    override fun onStop() {
        Logger.d(tag, "$tag ${hashCode()} - onStop()")

        HiveUiActivityListenerArray.get(activityIndex)?.onStop(this)

        super.onStop()
    }

    override fun onDestroy() {
        Logger.d(tag, "$tag ${hashCode()} - onDestroy()")

        // Example: recreate() sets isRecreated, the old instance skips the delete here, the new
        // instance's onCreate finds the entry and resets the flag, and its own later destroy
        // removes it.
        HiveUiActivityListenerArray.get(activityIndex)?.let {
            it.onDestroy(this)

            // 복구된 액티비티가 기존 액티비티를 대신할 수 있으니 삭제 필요 없음
            if (!it.isRecreated) {
                synchronized(HiveUiActivityListenerArray) {
                    HiveUiActivityListenerArray.delete(activityIndex)
                }
            }
        }

        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.d(tag, "$tag ${hashCode()} - onWindowFocusChanged() $hasFocus")
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Re-applies the system UI hiding from onCreate whenever the window regains focus.
            Util.hideSystemUI(window)
        }

        HiveUiActivityListenerArray.get(activityIndex)?.onWindowFocusChanged(this, hasFocus)
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onConfigurationChanged()")

        super.onConfigurationChanged(newConfig)

        // Copies newConfig into the activity's resources configuration before the callback reads
        // it.
        resources.configuration.setTo(newConfig)

        HiveUiActivityListenerArray.get(activityIndex)?.onConfigurationChanged(this, newConfig)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onMultiWindowModeChanged()")

        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)

        HiveUiActivityListenerArray.get(activityIndex)?.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.d(tag, "$tag ${hashCode()} - onRequestPermissionsResult()")

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        HiveUiActivityListenerArray.get(activityIndex)?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    @Suppress("DEPRECATION")
    @Deprecated(message = "Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(tag, "$tag ${hashCode()} - onActivityResult($requestCode, $resultCode, $data)")

        HiveUiActivityListenerArray.get(activityIndex)?.onActivityResult(this, requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    // 콜백이 뒤로가기를 처리하지 않은 경우에만 기본 동작 수행
    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Logger.d(tag, "$tag ${hashCode()} - onBackPressed()")

        // When no callback is registered, neither the callback nor the default back handling runs,
        // so the press is ignored.
        HiveUiActivityListenerArray.get(activityIndex)?.let {
            if (!it.onBackPressed()) {
                super.onBackPressed()
            }
        }
    }

    override fun finish() {
        Logger.d(tag, "$tag ${hashCode()} - finish()")

        // The flag is set before super.finish so the callback can see it in onPause, onStop and
        // onDestroy; if onCreate finished because no entry existed, there is nothing to mark.
        HiveUiActivityListenerArray.get(activityIndex)?.isCalledFinish = true

        super.finish()

        // Called after super.finish so that the exit transition has no animation, matching the
        // zero-animation entry in onCreate.
        overridePendingTransition(0, 0)
    }

    override fun recreate() {
        Logger.d(tag, "$tag ${hashCode()} - recreate()")

        // Must be set before super.recreate so that the old instance's onDestroy keeps the
        // registry entry for the replacement.
        HiveUiActivityListenerArray.get(activityIndex)?.isRecreated = true

        super.recreate()
    }

    /**
     * 가로/세로 방향을 센서 기반 방향으로 바꾸어 설정
     */
    private fun setOrientation(orientation: Int) {
        // Fixed and reverse landscape or portrait requests become the sensor variant, letting the
        // screen flip 180 degrees within the same axis; e.g. SCREEN_ORIENTATION_PORTRAIT becomes
        // SENSOR_PORTRAIT, while BEHIND, the default when no extra is present, passes through
        // unchanged.
        val screenOrientation = when (orientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }

            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            }
            else -> {
                orientation
            }
        }

        requestedOrientation = screenOrientation
    }
}
