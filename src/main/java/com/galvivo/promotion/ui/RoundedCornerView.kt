package com.galvivo.promotion.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

/**
 * Clips its content to rounded corners. The radius follows the view's size: [cornerSize] on a
 * design [baseSize] wide (portrait) or high (landscape) scales with the real width or height.
 */
class RoundedCornerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var orientation = Configuration.ORIENTATION_PORTRAIT
    private var cornerRatio = 0f

    init {
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val side = if (orientation == Configuration.ORIENTATION_PORTRAIT) view.width else view.height
                outline.setRoundRect(0, 0, view.width, view.height, side * cornerRatio)
            }
        }
    }

    fun setScaledCornerSize(orientation: Int, baseSize: Float, cornerSize: Float) {
        this.orientation = orientation
        cornerRatio = cornerSize / baseSize
        invalidateOutline()
    }
}
