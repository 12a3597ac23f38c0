/*
 * An image button that plays one animated vector drawable when pressed and another when released
 * or dragged off, and reports a click only for a release inside its bounds. Each constructor
 * stores the context and then calls onCreateView, which reads the two drawable resource ids from
 * XML attributes and installs a touch listener. isOnClicked tracks whether the pressed animation
 * is showing, so each transition plays once per change rather than on every move event.
 */
package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.Logger
import com.galvivo.ui.R

class HiveAnimationButton : AppCompatImageView {

    interface OnClickedListener {
        fun onClick()
    }

    private var onClickedListener: OnClickedListener? = null
    fun setOnClickedListener(listener: OnClickedListener) {
        onClickedListener = listener
    }

    enum class ActionUpAnimationType {
        NOT_USE_OFF_ANIMATION,
        USE_OFF_ANIMATION
    }

    /**
     * With the default NOT_USE_OFF_ANIMATION, a release leaves the pressed drawable showing, and
     * the off animation plays only after a drag out or a cancel.
     */
    private var actionUpEventType: ActionUpAnimationType = ActionUpAnimationType.NOT_USE_OFF_ANIMATION
    private var isOnClicked = false
    var onAnimationResourcesId: Int = 0
    var offAnimationResourcesId: Int = 0

    constructor(context: Context) : super(context) {
        // Assigned before onCreateView in every constructor, because that method reads it.
        this.context = context
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        this.context = context
        onCreateView(attrs, defStyle)
    }

    // ================================================================================================
    //
    //
    //  LifeCycle
    //
    //
    // ================================================================================================
    internal var context: Context

    private fun onCreateView(attrs: AttributeSet?, defStyle: Int) {
        try {
            // Missing attributes fall back to the default close-button drawables, so the ids stay
            // 0 only if this block throws or a caller sets them to 0.
            val hiveTypedArray = context.obtainStyledAttributes(attrs, R.styleable.HiveAnimationButton, defStyle, 0)
            onAnimationResourcesId = hiveTypedArray.getResourceId(
                R.styleable.HiveAnimationButton_OnAnimation,
                R.drawable.hive_default_popup_btn_close_up_dark
            )
            offAnimationResourcesId = hiveTypedArray.getResourceId(
                R.styleable.HiveAnimationButton_OffAnimation,
                R.drawable.hive_default_popup_btn_close_down_dark
            )

            hiveTypedArray.recycle()
        } catch (e: Exception) {
            Logger.w("[HiveAnimationButton] onCreateView() \ne: " + e.message)
        }
        // Returning true for the handled actions keeps the gesture's later events coming to this
        // view; any other action returns false.
        this.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnClicked) {
                        isOnClicked = true
                        onAnimation()
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Dragging back inside replays the pressed animation, and dragging out plays
                    // the off animation, each once per crossing.
                    if (isViewInside(view, motionEvent)) {
                        if (!isOnClicked) {
                            isOnClicked = true
                            onAnimation()
                        }
                    } else if (isOnClicked) {
                        isOnClicked = false
                        offAnimation()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnClicked) {
                        isOnClicked = false
                        if (actionUpEventType == ActionUpAnimationType.USE_OFF_ANIMATION) {
                            offAnimation()
                        }
                        // The click fires only if the finger lifts within the bounds; a release
                        // after dragging out arrives with isOnClicked already false and does
                        // nothing.
                        if (isViewInside(view, motionEvent)) {
                            onClickedListener?.onClick()
                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> if (isOnClicked) {
                    isOnClicked = false
                    offAnimation()
                }
                else -> return@setOnTouchListener false
            }

            true
        }
    }

    // ================================================================================================
    //
    //
    //  Util
    //
    //
    // ================================================================================================
    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        // Coordinates are relative to the view, and both edges count as inside: with a measured
        // width of 100, x = 100 is inside and x = 100.5 is not.
        if (v == null || e.x < 0.0f || e.y < 0.0f || e.x > v.measuredWidth || e.y > v.measuredHeight) {
            return false
        }
        return true
    }
    // ================================================================================================
    //
    //
    //  Animation
    //
    //
    // ================================================================================================
    private fun onAnimation() {
        // A zero id means no drawable is configured, so the image is left unchanged.
        if (onAnimationResourcesId == 0) {
            Logger.d("OnAnimation attribute is not set")
            return
        }
        // Builds a fresh drawable on each call, so every animation starts from its first frame; a
        // null result leaves the current image in place.
        val animation = AnimatedVectorDrawableCompat.create(context, onAnimationResourcesId)
        animation?.let {
            setImageDrawable(it)
            it.start()
        }
    }

    private fun offAnimation() {
        if (offAnimationResourcesId == 0) {
            Logger.d("OffAnimation attribute is not set")
            return
        }
        val animation = AnimatedVectorDrawableCompat.create(context, offAnimationResourcesId)
        animation?.let {
            setImageDrawable(it)
            it.start()
        }
    }
    // ================================================================================================
    //
    //
    //  Public
    //
    //
    // ================================================================================================
    fun setActionUpEventType(type: ActionUpAnimationType) {
        actionUpEventType = type
    }
}
