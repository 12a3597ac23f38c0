/*
 * Linear layout manager whose smoothScrollToPosition uses a custom smooth scroller with a fixed
 * speed and minimal-distance snapping. Each call builds a new scroller for the target position and
 * starts it on a later turn of the main looper instead of inside the call.
 */
package com.galvivo.promotion.ui

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * Smooth Scroll Linear Layout Manager
 *
 */
internal class SmoothScrollLinearLayoutManager(private val mContext: Context, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(mContext, orientation, reverseLayout) {
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val scroller = AnySnappedSmoothScroller(mContext)
        scroller.targetPosition = position

        Handler(Looper.getMainLooper()).post {
            startSmoothScroll(scroller)
        }
    }

    private inner class AnySnappedSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * Time to scroll one inch: at 440 dpi, 110 / 440 = 0.25 ms per pixel, so 1000 px take
         * about 250 ms.
         */
        val MILLISECONDS_PER_INCH = 110f
        override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
            // Delegates to the layout manager, which works out the direction from its orientation
            // and reverse layout.
            return this@SmoothScrollLinearLayoutManager.computeScrollVectorForPosition(targetPosition)
        }

        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi
        }

        /**
         * SNAP_TO_ANY scrolls only as far as needed to bring the target fully into view, aligning
         * the nearer edge, and does not move a child that is already fully visible.
         */
        override fun getHorizontalSnapPreference(): Int {
            return SNAP_TO_ANY
        }

        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_ANY
        }
    }
}
