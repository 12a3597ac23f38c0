/*
 * Fades one view between two alpha values using a pair of reusable AlphaAnimations that share one
 * duration. isChanged makes the two calls alternate: startVisibleAnimation runs only from the
 * hidden state, startInvisibleAnimation only from the shown state, and repeated calls to either
 * are ignored.
 */
package com.galvivo.ui.effect

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

class VisibleAnimation(
    private val view: View,
    private val fromAlpha: Float,
    private val toAlpha: Float,
    private val delayMillis: Long
) {

    private val visibleAnimation = AlphaAnimation(fromAlpha, toAlpha).apply { duration = delayMillis }
    private val invisibleAnimation = AlphaAnimation(toAlpha, fromAlpha).apply { duration = delayMillis }
    /**
     * False until a visible fade starts; it flips on each accepted call.
     */
    private var isChanged = false

    fun startVisibleAnimation(start: (() -> Unit)? = null, end: (() -> Unit)? = null) {
        if (isChanged) return
        isChanged = true
        visibleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                end?.invoke()
            }

            override fun onAnimationStart(animation: Animation) {
                // Sets the view's own alpha to toAlpha at start, since the animation's
                // transformation stops applying once the animation ends.
                view.alpha = toAlpha
                start?.invoke()
            }
        })
        // Clears whatever animation the view is running before this fade starts.
        view.clearAnimation()
        view.startAnimation(visibleAnimation)
    }

    fun startInvisibleAnimation(start: (() -> Unit)? = null, end: (() -> Unit)? = null) {
        if (!isChanged) return
        isChanged = false
        invisibleAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // Leaves the view at fromAlpha after the fade ends, matching its last frame.
                view.alpha = fromAlpha
                end?.invoke()
            }

            override fun onAnimationStart(animation: Animation) {
                view.alpha = toAlpha
                start?.invoke()
            }

        })
        view.clearAnimation()
        view.startAnimation(invisibleAnimation)
    }


}
