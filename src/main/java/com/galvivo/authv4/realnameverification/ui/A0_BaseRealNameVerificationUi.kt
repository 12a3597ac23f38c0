/*
 * Drives a real-name verification screen hosted in a HiveUiActivity. show() launches the host
 * activity with this object as its lifecycle callback, and onCreate then binds the activity, finds
 * the active button and styles it through refresh(). Button taps and closing go through onActive,
 * onCancel and onClose, which post to the main thread and hand off to the listener given to
 * show(), or finish the activity when there is none. launchActivity and isShowing are set in
 * onCreate and cleared in onDestroy, so refresh() and finish() do nothing outside that window.
 */
package com.galvivo.authv4.realnameverification.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat

import com.galvivo.authv4.realnameverification.R
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect

abstract class A0_BaseRealNameVerificationUi(private val parentActivity: Activity) : OnActivityLifecycle() {
    /**
     * Runtime subclass name, so log lines name the concrete screen.
     */
    protected val tag = javaClass.simpleName

    protected var launchActivity: Activity? = null

    /**
     * Seeded from the button's enabled state in onCreate; a change made through the protected
     * setter reaches the button only when refresh() runs.
     */
    var isActive = false
        protected set
    protected open var listener: OnBaseButtonListener? = null

    protected var activeButton: TextView? = null

    var isShowing = false         // 화면이 열려있는 상태를 판단하기 위한 변수
        protected set

    open fun show(listener: OnBaseButtonListener? = null) {
        Logger.d("[RealNameVerification] $tag - show()")

        // isShowing turns true only in onCreate, so this guard stops a second launch once the
        // screen is up.
        if (isShowing) { return }
        this.listener = listener

        val intent = Intent().putExtra("hive_ui_activity_child_style", "RealNameVerification")
        HiveUiActivity.launch(parentActivity, intent, this)
    }

    open fun refresh() {
        Logger.d("[RealNameVerification] $tag - refresh()")

        if (isShowing) {
            // runOnUiThread lets callers on any thread reach the views.
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    if (isActive) {
                        activeButton?.isEnabled = true
                        val buttonBackground = with(TypedValue()) {
                            // The theme attribute resolves to a resource id, which is then loaded
                            // as a drawable or color; the inactive branch repeats this with the
                            // InActive attributes.
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonActive, this, true)
                            ContextCompat.getDrawable(activity, this.resourceId)
                        }
                        activeButton?.background = buttonBackground
                        val textColor = with(TypedValue()) {
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationFontColorActive, this, true)
                            ContextCompat.getColor(activity, this.resourceId)
                        }
                        activeButton?.setTextColor(textColor)
                    } else {
                        activeButton?.isEnabled = false
                        val buttonBackground = with(TypedValue()) {
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonInActive, this, true)
                            ContextCompat.getDrawable(activity, this.resourceId)
                        }
                        activeButton?.background = buttonBackground
                        val textColor = with(TypedValue()) {
                            activity.theme.resolveAttribute(R.attr.hiveRealNameVerificationFontColorInActive, this, true)
                            ContextCompat.getColor(activity, this.resourceId)
                        }
                        activeButton?.setTextColor(textColor)
                    }
                }
            }
        } else {
            Logger.d("[RealNameVerification] $tag - refresh, is not showing")
        }
    }

    open fun finish() {
        launchActivity?.finish()
    }

    open fun onActive() {
        Handler(Looper.getMainLooper()).post {
            // Posting runs the callback on the main thread after the current call returns; with a
            // null listener the screen just finishes.
            listener?.onActive() ?: finish()
        }
    }

    open fun onCancel() {
        Handler(Looper.getMainLooper()).post {
            listener?.onCancel() ?: finish()
        }
    }

    open fun onClose() {
        Handler(Looper.getMainLooper()).post {
            listener?.onClose() ?: finish()
        }
    }

    open fun onSetContentView(activity: Activity, @LayoutRes layoutResId: Int? = null) {
        layoutResId?.let {
            activity.setContentView(layoutResId)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[RealNameVerification] $tag - onCreate()")
        launchActivity = activity
        isShowing = true

        // Called without a layout id, so the base version sets no content; a subclass override
        // must set the layout before the button lookup below.
        onSetContentView(activity)

        // If the view is missing or is not a TextView, activeButton stays null, isActive keeps its
        // old value and refresh() styles nothing.
        activeButton = (activity.findViewById<View>(R.id.hive_real_name_verification_active_button) as? TextView)?.apply {
            isActive = this.isEnabled
            setTouchEffect {
                Logger.d("[RealNameVerification] ${this@A0_BaseRealNameVerificationUi.tag} - activeButton()")
                onActive()
            }
        }

        refresh()
    }

    override fun onDestroy(activity: Activity) {
        Logger.d("[RealNameVerification] $tag - onDestroy()")

        // Closed without an explicit finish or recreation: report it as a close
        if (!isCalledFinish && !isRecreated) {
            onClose()
        }

        isShowing = false
        // Clearing the reference makes later finish() and refresh() calls no-ops until onCreate
        // runs again.
        launchActivity = null
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[RealNameVerification] $tag - onConfigurationChanged()")
        // Rather than adapting in place, every configuration change rebuilds the activity.
        // onDestroy skips onClose for this case because isRecreated is true, and onCreate then
        // runs again and rebinds launchActivity and activeButton.
        activity.recreate()
    }

    override fun onBackPressed(): Boolean {
        Logger.d("[RealNameVerification] $tag - onBackPressed()")
        // Returns true without calling onClose or finish.
        return true
    }
}
