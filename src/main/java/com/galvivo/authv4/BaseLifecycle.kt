package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/** How a screen hosted by BaseLifecycle ends with a result for the activity that opened it. */
fun interface OnActivityResultListener {
    fun onActivityResult(resultCode: Int, data: Intent?)
}

/**
 * A screen of the SDK in its own HiveUiActivity: the screen's view is created when the activity is,
 * and becomes its content.
 */
abstract class BaseLifecycle : OnActivityLifecycle() {
    abstract fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View?

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        val host = activity as? HiveUiActivity
        val view = onCreateView(host) { resultCode, data ->
            activity.setResult(resultCode, data)
            activity.finish()
        }
        if (view == null) activity.finish() else activity.setContentView(view)
    }
}
