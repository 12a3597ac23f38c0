/*
 * A FrameLayout that draws a rounded-rectangle drop shadow behind its children as a bitmap
 * background. initView reads the radius, offset, color and corner attributes, then pads the
 * children so the shadow has room. The bitmap is rebuilt in onSizeChanged when needed, or in the
 * next onLayout after invalidateShadow sets mForceInvalidateShadow. Whichever path runs first
 * clears the flag, so a forced request redraws once.
 */
package com.galvivo.ui.view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import kotlin.math.abs

class ShadowLayout : FrameLayout {

    private var mCornerRadius = 0f
    private var mDx = 0f
    private var mDy = 0f
    private var mForceInvalidateShadow = false
    private var mShadowColor = 0
    private var mShadowRadius = 0f

    constructor(context: Context) : super(context) {
        initView(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView(context, attrs)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            // The shadow is redrawn for the new size when there is no background yet, when
            // rebuild-on-resize is on (the default), or after a forced request; otherwise the old
            // bitmap is kept.
            if (background == null || mInvalidateShadowOnSizeChanged || mForceInvalidateShadow) {
                mForceInvalidateShadow = false
                setBackgroundCompat(w, h)
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (mForceInvalidateShadow) {
            mForceInvalidateShadow = false
            setBackgroundCompat(right - left, bottom - top)
        }
    }

    private var mInvalidateShadowOnSizeChanged = true
    fun setInvalidateShadowOnSizeChanged( invalidateShadowOnSizeChanged: Boolean) {
        mInvalidateShadowOnSizeChanged = invalidateShadowOnSizeChanged
    }

    fun invalidateShadow() {
        mForceInvalidateShadow = true
        // requestLayout makes sure onLayout runs, so the flag is consumed even when the size has
        // not changed.
        requestLayout()
        invalidate()
    }

    private fun initView(context: Context, attrs: AttributeSet?) {
        initAttributes(context, attrs)
        // Padding equals the shadow radius plus the offset magnitude on each axis: radius 10, dx 3
        // and dy -4 give 13 px left and right and 14 px top and bottom.
        val xPadding = (mShadowRadius + Math.abs(mDx)).toInt()
        val yPadding = (mShadowRadius + Math.abs(mDy)).toInt()
        setPadding(xPadding, yPadding, xPadding, yPadding)
    }

    private fun setBackgroundCompat(w: Int, h: Int) {
        val bitmap = createShadowBitmap(w, h, mCornerRadius, mShadowRadius, mDx, mDy, mShadowColor, 0)
        background = BitmapDrawable(resources, bitmap)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        val attr = context.obtainStyledAttributes(attrs, R.styleable.ShadowLayout)

        if( attr==null ) return;
        // Attribute indexes come from a name-to-index map, with fixed positions 0 to 4 used when a
        // name is missing; defaults are looked up by resource name in the app's package.
        val indics = Resource.getResourceDeclareStyleableIntIndexArray(context, "ShadowLayout")

        try {
            mCornerRadius = attr.getDimension(
                indics["ShadowLayout_sl_cornerRadius"]?:0,
                this.resources.getDimension(
                    context.resources.getIdentifier("com_galvivo_sdk_default_corner_radius", "dimen", context.packageName)
                )
            )
            mDx = attr.getDimension(indics["ShadowLayout_sl_dx"]?:1, 0f)
            mDy = attr.getDimension(indics["ShadowLayout_sl_dy"]?:2, 0f)
            mShadowColor = attr.getColor(
                indics["ShadowLayout_sl_shadowColor"]?:3, this.resources.getColor(
                    context.resources.getIdentifier("com_galvivo_sdk_default_shadow_color", "color", context.packageName)
                )
            )
            mShadowRadius = attr.getDimension(
                indics["ShadowLayout_sl_shadowRadius"]?:4, this.resources.getDimension(
                    context.resources.getIdentifier("com_galvivo_sdk_default_shadow_radius", "dimen", context.packageName)
                )
            )
        } finally {
            // Recycled in finally so the TypedArray is returned even if a lookup throws.
            attr.recycle()
        }
    }

    private fun getTypedArray(context: Context, attributeSet: AttributeSet?, attr: IntArray): TypedArray {
        return context.obtainStyledAttributes(attributeSet, attr, 0, 0)
    }

    private fun createShadowBitmap(
        shadowWidth: Int, shadowHeight: Int, cornerRadius: Float, shadowRadius: Float,
        dx: Float, dy: Float, shadowColor: Int, fillColor: Int
    ): Bitmap {
        // ARGB_8888 keeps both the color and the alpha of the shadow in the bitmap.
        val output = Bitmap.createBitmap(shadowWidth, shadowHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val shadowRect = RectF(
            shadowRadius,
            shadowRadius,
            shadowWidth - shadowRadius,
            shadowHeight - shadowRadius
        )
        // Both branches shrink the rectangle by |dy| at top and bottom, and likewise by |dx| at
        // left and right, so it matches the padded content area while the shadow layer shifts by
        // the signed offset. Example: a 200x100 bitmap with radius 10 and dy 4 gives (10, 14, 190,
        // 86).
        if (dy > 0) {
            shadowRect.top += dy
            shadowRect.bottom -= dy
        } else if (dy < 0) {
            shadowRect.top += abs(dy)
            shadowRect.bottom -= abs(dy)
        }
        if (dx > 0) {
            shadowRect.left += dx
            shadowRect.right -= dx
        } else if (dx < 0) {
            shadowRect.left += abs(dx)
            shadowRect.right -= abs(dx)
        }
        val shadowPaint = Paint()
        shadowPaint.isAntiAlias = true
        shadowPaint.color = fillColor
        shadowPaint.style = Paint.Style.FILL
        // Layout previews, where isInEditMode is true, get the shape without the shadow layer.
        if (!isInEditMode) {
            shadowPaint.setShadowLayer(shadowRadius, dx, dy, shadowColor)
        }
        canvas.drawRoundRect(
            shadowRect,
            cornerRadius,
            cornerRadius,
            shadowPaint
        )
        return output
    }

    /**
     * Both overrides return 0, so neither the background bitmap's size nor minimum-size attributes
     * set a floor when the layout is measured.
     */
    override fun getSuggestedMinimumHeight(): Int {
        return 0
    }

    override fun getSuggestedMinimumWidth(): Int {
        return 0
    }
}
