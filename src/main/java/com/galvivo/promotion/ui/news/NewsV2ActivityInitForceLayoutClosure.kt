/*
 * One-shot layout listener that unregisters itself on the first global layout. Unless
 * activity.data.isForced is true, it pads the content view's bottom by bottomLayout's measured
 * height, and does the same for tapLayout when Util.isPortrait returns false.
 */
package com.galvivo.promotion.ui.news

import android.view.ViewTreeObserver
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.ui.Util

class NewsV2ActivityInitForceLayoutClosure internal constructor(private val viewTreeObserver: ViewTreeObserver,
                          private val activity: NewsV2Activity,
                          private val contentViewLayout: FrameLayout,
                          private val bottomLayout: ConstraintLayout,
                          private val tapLayout: ConstraintLayout
) : ViewTreeObserver.OnGlobalLayoutListener{
    override fun onGlobalLayout() {
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, hence the
        // check.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }

        if (activity.data.isForced) return

        // measuredHeight is only meaningful after layout, which is why this runs inside
        // onGlobalLayout.
        contentViewLayout.setPadding(0, 0, 0, bottomLayout.measuredHeight)

        if(Util.isPortrait(activity)) return

        tapLayout.setPadding(0, 0, 0, bottomLayout.measuredHeight)
    }
}
