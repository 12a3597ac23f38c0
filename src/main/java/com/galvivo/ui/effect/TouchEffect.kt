package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

/**
 * Darkens the view while it is pressed (a color filter on an image, the background otherwise) and
 * calls onClick when the press ends on it.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(color: Int = Color.argb(0x42, 0, 0, 0), mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP, onClick: (View) -> Unit) {
    setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> pressed(view, color, mode, true)
            MotionEvent.ACTION_UP -> {
                pressed(view, color, mode, false)
                if (event.x in 0f..view.width.toFloat() && event.y in 0f..view.height.toFloat()) onClick(view)
            }
            MotionEvent.ACTION_CANCEL -> pressed(view, color, mode, false)
        }
        true
    }
}

private fun pressed(view: View, color: Int, mode: PorterDuff.Mode, isPressed: Boolean) {
    when {
        view is ImageView -> if (isPressed) view.setColorFilter(color, mode) else view.clearColorFilter()
        isPressed -> view.background?.setColorFilter(color, mode)
        else -> view.background?.clearColorFilter()
    }
    view.invalidate()
}

/**
 * Fades the view from [fromAlpha] to [toAlpha] while it is pressed and back when released; a
 * release on the view calls onClick.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setVisibleEffect(fromAlpha: Float, toAlpha: Float, onClick: (View) -> Unit) {
    val animation = VisibleAnimation(this, fromAlpha, toAlpha, 100)
    setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> animation.startVisibleAnimation()
            MotionEvent.ACTION_UP -> {
                animation.startInvisibleAnimation()
                if (event.x in 0f..view.width.toFloat() && event.y in 0f..view.height.toFloat()) onClick(view)
            }
            MotionEvent.ACTION_CANCEL -> animation.startInvisibleAnimation()
        }
        true
    }
}
