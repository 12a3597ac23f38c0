/*
 * Animates a view's color between two values in either direction with an ARGB evaluator, and
 * applies each frame to the text color, the image tint or the background, depending on the view's
 * type.
 */
package com.galvivo.ui.effect

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Changes a view's color (a text's color, an image's tint, else the background) from one color to
 * another and back.
 */
class ColorAnimation(private val view: View, private val fromColor: Int, private val toColor: Int, private val duration: Long) {
    /**
     * Takes the duration as an int of milliseconds and widens it to Long.
     */
    constructor(view: View, fromColor: Int, toColor: Int, duration: Int) : this(view, fromColor, toColor, duration.toLong())

    fun startChangeAnimation() = animate(fromColor, toColor)

    fun startReverseAnimation() = animate(toColor, fromColor)

    private fun animate(from: Int, to: Int) {
        ValueAnimator.ofObject(ArgbEvaluator(), from, to).apply {
            duration = this@ColorAnimation.duration
            addUpdateListener { apply(it.animatedValue as Int) }
            start()
        }
    }

    /**
     * TextView is checked first, so a Button, being a TextView, gets its text recolored rather
     * than its background.
     */
    private fun apply(color: Int) = when (view) {
        is TextView -> view.setTextColor(color)
        is ImageView -> view.setColorFilter(color)
        else -> view.setBackgroundColor(color)
    }
}
