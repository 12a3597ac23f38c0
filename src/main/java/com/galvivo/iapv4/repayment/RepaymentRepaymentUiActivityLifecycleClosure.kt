/*
 * Forwards start, resume, pause and activity-result events of the activity it is attached to on to
 * IapV4Impl. Stop and destroy are not overridden and keep the base behavior.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Intent
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.ui.OnActivityLifecycle

class RepaymentRepaymentUiActivityLifecycleClosure internal constructor() : OnActivityLifecycle() {
    override fun onStart(activity: Activity) {
        IapV4Impl.onStart(activity)
    }

    override fun onResume(activity: Activity) {
        IapV4Impl.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        IapV4Impl.onPause(activity)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Request and result codes and the intent are passed on unchanged.
        IapV4Impl.onActivityResult(activity, requestCode, resultCode, data)
    }
}
