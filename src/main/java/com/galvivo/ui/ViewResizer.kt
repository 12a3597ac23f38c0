package com.galvivo.ui

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Keeps an activity's content above the soft keyboard: while started, the content view takes the
 * height of the window's visible part.
 */
class ViewResizer(activity: Activity) {
    private val content: View = activity.window.decorView.findViewById<View>(android.R.id.content)!!
    private var usableHeight = 0

    private val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val visible = Rect().also { content.getWindowVisibleDisplayFrame(it) }
        val height = visible.bottom - visible.top
        if (height != usableHeight) {
            usableHeight = height
            content.layoutParams = content.layoutParams.apply { this.height = height }
            content.requestLayout()
        }
    }

    fun start() {
        content.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    fun stop() {
        content.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
