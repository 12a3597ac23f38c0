/*
 * Computes measure specs that keep a view at a width-to-height ratio: a host view calls onMeasure
 * from its own onMeasure, then reads measuredWidth and measuredHeight back. Max sizes cap the
 * incoming specs first. When the ratio is positive and at least one dimension is not EXACTLY, the
 * width comes from the shorter side of the attached display, narrowed by the width spec, and the
 * height follows from the ratio; both shrink if the height limit is exceeded. Changing the ratio
 * or caps requests a new layout. The attach listener tracks the current Display, and a layout
 * listener requests layout again if the ratio changed since the last measurement.
 */
package com.kakao.adfit.support

import android.util.DisplayMetrics
import android.view.Display
import android.view.View
import android.view.View.MeasureSpec
import kotlin.math.min
import kotlin.properties.Delegates

internal class AspectRatioMeasurer(
    private val view: View,
    aspectRatio: Float = 16f / 9f,
    maxWidth: Int = 0,
    maxHeight: Int = 0
) {
    var aspectRatio by Delegates.observable(initialValue = aspectRatio) {
        _, oldValue, newValue ->
        if (oldValue != newValue) {
            view.requestLayout()
        }
    }

    var maxWidth by Delegates.observable(initialValue = maxWidth) {
        _, oldValue, newValue ->
        if (oldValue != newValue) {
            view.requestLayout()
        }
    }

    var maxHeight by Delegates.observable(initialValue = maxHeight) {
        _, oldValue, newValue ->
        if (oldValue != newValue) {
            view.requestLayout()
        }
    }

    /**
     * Holds a full measure spec (mode and size) from the last onMeasure, not a plain pixel size;
     * the same holds for measuredHeight.
     */
    var measuredWidth = 0
        private set

    var measuredHeight = 0
        private set

    private var display: Display? = null

    /**
     * Ratio used by the last onMeasure. It starts at 0, so any positive ratio set before the first
     * measurement counts as changed.
     */
    private var lastRatio = 0f

    private val displayMetrics = DisplayMetrics()

    init {
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                updateDisplay(v.display)
            }

            override fun onViewDetachedFromWindow(v: View) {
                updateDisplay(null)
            }
        }
        view.addOnAttachStateChangeListener(listener)
        // The request is posted, so it runs after the current layout pass has finished rather than
        // inside it.
        view.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (hasRatioChanged()) {
                view.run {
                    post {
                        requestLayout()
                    }
                }
            }
        }
    }

    private fun updateDisplay(display: Display?) {
        this.display = display
    }

    fun setMaxSize(width: Int, height: Int) {
        maxWidth = width
        maxHeight = height
    }

    fun setAspectRatioBySize(width: Int, height: Int) {
        updateAspectRatio(width.toFloat(), height.toFloat())
    }

    /**
     * A non-positive width or height sets the ratio to 0, which makes onMeasure pass the capped
     * specs through unchanged. For example, 320 x 180 gives about 1.778.
     */
    fun updateAspectRatio(width: Float, height: Float) {
        aspectRatio = when {
            width > 0f && height > 0f -> width / height
            else -> 0f
        }
    }

    private fun hasRatioChanged(): Boolean {
        return lastRatio != aspectRatio
    }

    private fun saveMeasurement(ratio: Float, widthMeasureSpec: Int, heightMeasureSpec: Int) {
        lastRatio = ratio
        measuredWidth = widthMeasureSpec
        measuredHeight = heightMeasureSpec
    }

    private fun resolveSpec(spec: Int, mode: Int, maxValue: Int): Int {
        // A max value of 0 or less disables the cap, and EXACTLY specs are never capped. Otherwise
        // the result is AT_MOST: with max 600, UNSPECIFIED becomes AT_MOST 600 and AT_MOST 800
        // also becomes AT_MOST 600.
        return if (maxValue <= 0 || mode == MeasureSpec.EXACTLY) {
            spec
        } else {
            val size = when (mode) {
                MeasureSpec.UNSPECIFIED -> maxValue
                else -> min(maxValue, MeasureSpec.getSize(spec))
            }
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST)
        }
    }

    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        val limitedWidthSpec = resolveSpec(widthMeasureSpec, widthMode, maxWidth)
        val limitedHeightSpec = resolveSpec(heightMeasureSpec, heightMode, maxHeight)

        val aspectRatio = aspectRatio
        if (aspectRatio <= 0f) {
            // aspectRatio가 0보다 작거나 같다면 지정된 part size를 그대로 사용합니다.
            saveMeasurement(aspectRatio, limitedWidthSpec, limitedHeightSpec)
            return
        }

        val matchParent = widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY
        if (matchParent) {
            // 너비와 높이가 모두 EXACTLY라면 지정된 크기를 그대로 사용합니다.
            saveMeasurement(aspectRatio, limitedWidthSpec, limitedHeightSpec)
            return
        }

        // 디스플레이 정보가 없다면 지정된 크기를 그대로 사용합니다.
        val display = display ?: run {
            saveMeasurement(aspectRatio, limitedWidthSpec, limitedHeightSpec)
            return
        }

        val dm = displayMetrics
        display.getMetrics(dm)
        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels
        // Example: a 1080 x 2340 display under an AT_MOST 720 width gives displayWidth 720, and at
        // 16:9 desiredHeight is (720 / 1.778 + 0.5) = 405.
        var displayWidth = min(screenWidth, screenHeight)
        if (MeasureSpec.getMode(limitedWidthSpec) != MeasureSpec.UNSPECIFIED) {
            displayWidth = min(displayWidth, MeasureSpec.getSize(limitedWidthSpec))
        }
        // A zero or negative result falls back to the spec size alone. If that is also not
        // positive, the capped specs are kept.
        if (displayWidth <= 0) {
            displayWidth = MeasureSpec.getSize(limitedWidthSpec)
            if (displayWidth <= 0) {
                // 현재 디스플레이 정보와 MeasureSpec 제약 정보 중 어느 것도 유효하지 않습니다.
                saveMeasurement(aspectRatio, limitedWidthSpec, limitedHeightSpec)
                return
            }
        }
        // 창 기법으로 반올림을 하지 않고 정수로 변환하면 값을 버리므로 0.5를 더해 반올림합니다.
        var desiredWidth = (displayWidth + 0.5f).toInt()
        var desiredHeight = (displayWidth / aspectRatio + 0.5f).toInt()

        // 블록킹 높이가 제한되어 있고, 높이가 제한된 높이를 초과하면 높이를 제한 값에 맞춥니다.
        if (MeasureSpec.getMode(limitedHeightSpec) != MeasureSpec.UNSPECIFIED) {
            val height = MeasureSpec.getSize(limitedHeightSpec)
            if (desiredHeight > height) {
                // Continuing the example with an AT_MOST 300 height: 405 exceeds 300, so width
                // becomes (300 × 1.778 + 0.5) = 533 and height becomes 300.
                displayWidth = (height * aspectRatio + 0.5f).toInt()
                desiredWidth = displayWidth
                desiredHeight = height
            }
        }

        // A dimension the parent fixed with EXACTLY keeps its incoming spec; the other becomes an
        // EXACTLY spec of the computed size.
        saveMeasurement(
            aspectRatio,
            if (widthMode == MeasureSpec.EXACTLY) {
                limitedWidthSpec
            } else {
                MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY)
            },
            if (heightMode == MeasureSpec.EXACTLY) {
                limitedHeightSpec
            } else {
                MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY)
            }
        )
    }
}
