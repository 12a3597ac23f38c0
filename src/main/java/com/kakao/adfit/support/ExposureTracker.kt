/*
 * Polls on the main looper whether a target view is visible enough for long enough, then calls
 * onViewable once. start posts a check, and each check measures the visible ratio through
 * ExposureCalculator. The tracker reschedules itself every checkIntervalMs until the ratio has
 * stayed at or above the threshold for durationMs. Losing window focus or dropping below the
 * threshold resets the timer. Builder supplies the defaults, and viewable must be called before
 * build.
 */
package com.kakao.adfit.support

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.View
import com.kakao.adfit.support.ExposureTracker.ExposureUtils.clampToUnit
import kotlin.math.max

internal class ExposureTracker private constructor(builder: Builder) {
    private val name = builder.name

    private val targetView = builder.targetView

    private val durationMs = max(builder.durationMs, 0L)

    private val exposureRatio = builder.ratio.clampToUnit()

    private val minWidth = builder.minWidth

    private val minHeight = builder.minHeight

    private val ratioCutoff = builder.ratioCutoff.clampToUnit()

    private val onViewable = builder.onViewable

    /**
     * Checks run every fifth of the duration, but never more often than every 500 ms. With the
     * default 1000 ms duration, exposure starts at one check and is confirmed two checks later.
     */
    private val checkIntervalMs = max(durationMs / 5, 500L)

    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == EXPOSURE) {
                scheduleCheck()
            }
        }
    }

    private var exposureStartTime = -1L

    private var lastRatio = -1f

    fun start() {
        // A pending message means tracking is already running, so a repeated start does not reset
        // progress. After onViewable fires nothing is pending, and start begins a fresh round.
        if (!handler.hasMessages(EXPOSURE)) {
            exposureStartTime = -1L
            lastRatio = -1f
            handler.sendEmptyMessage(EXPOSURE)
        }
    }

    fun stop() {
        handler.removeMessages(EXPOSURE)
    }

    private fun isExposed(): Boolean {
        if (targetView.run { !hasWindowFocus() }) {
            exposureStartTime = -1L
            lastRatio = -1f
            return false
        }

        val ratio = ExposureCalculator.calculateRatio(
            targetView,
            minWidth,
            minHeight,
            ratioCutoff
        )
        // Logging happens only when the ratio differs from the previous check, which keeps the log
        // quiet while the view is steady.
        if (lastRatio != ratio) {
            lastRatio = ratio
            if (ratio > 0f) {
                val percent = "%.2f%%".format(ratio * 100)
                SdkLogger.debug("$name is exposed: ratio = $percent")
            } else {
                SdkLogger.debug("$name is not exposed")
            }
        }

        if (ratio < exposureRatio) {
            exposureStartTime = -1L
            return false
        }

        val now = SystemClock.elapsedRealtime()
        // The first qualifying check only records the start time, so even a durationMs of 0 needs
        // a second check.
        if (exposureStartTime <= 0L) {
            exposureStartTime = now
            return false
        }
        val exposureMs = now - exposureStartTime
        return exposureMs >= durationMs
    }

    private fun scheduleCheck() {
        if (isExposed()) {
            onViewable()
        } else {
            handler.sendEmptyMessageDelayed(EXPOSURE, checkIntervalMs)
        }
    }

    object ExposureUtils {
        fun getMinVisibleRatio(context: Context): Float {
            return if (isSmallScreen(context)) {
                0.72f
            } else {
                0f
            }
        }

        fun Float.clampToUnit(): Float {
            return if (this in 0f..1f) {
                this
            } else {
                // NaN fails both the range test and the <= test, so it clamps to 1.
                if (this <= 0f) 0f else 1f
            }
        }

        private fun isSmallScreen(context: Context): Boolean {
            return false
        }
    }

    internal class Builder(val name: String, val targetView: View) {
        var durationMs = 1000L

        var ratio = 0.5f

        var minWidth = DisplayUtils.dpToPx(targetView.context, 200)

        var minHeight = DisplayUtils.dpToPx(targetView.context, 50)

        var ratioCutoff = ExposureUtils.getMinVisibleRatio(targetView.context)
            private set

        /**
         * Must be set through viewable before build, because the constructor reads it and an
         * uninitialized lateinit throws.
         */
        lateinit var onViewable: () -> Unit

        fun viewable(onViewable: (() -> Unit)): Builder {
            this.onViewable = onViewable
            return this
        }

        fun build(): ExposureTracker {
            return ExposureTracker(this)
        }
    }

    companion object {
        private const val EXPOSURE = 0x00
    }
}
