/*
 * A text view that can rewrap its own text at word boundaries and can force a fixed line height.
 * Attributes read in onCreateView set both options, and when forceLineBreak is on, onDraw rebuilds
 * the text with explicit newlines each time the measured width changes.
 */
package com.galvivo.ui.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.core.Logger
import com.galvivo.ui.R

class HiveTextView : AppCompatTextView {

    var forceLineBreak:Boolean = false
    /**
     * Width used by the last rewrap, which keeps forceLineBreak from running again at the same
     * width.
     */
    private var lastMeasuredWidth:Int = 0
    private var syncLineHeight = 0

    constructor(context: Context) : super(context) {
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        onCreateView(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        onCreateView(attrs, defStyle)
    }

    // ============================================================================================
    //
    //  LifeCycle
    //
    // ============================================================================================
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if(forceLineBreak){
            forceLineBreak()
        }
    }
    // ============================================================================================
    //
    //  Initialize
    //
    // ============================================================================================
    @SuppressLint("ResourceType")
    private fun onCreateView(attrs: AttributeSet?, defStyle: Int) {
        try {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.HiveTextView, defStyle, 0)
            forceLineBreak = typedArray.getBoolean(R.styleable.HiveTextView_forceLineBreak, false)
            syncLineHeight = typedArray.getDimension(R.styleable.HiveTextView_syncLineHeight, 0f).toInt()
            typedArray.recycle()
        }catch (e:Exception){
            Logger.w("[HiveTextView] onCreateView() \ne: " + e.message)
        }
        if(syncLineHeight != 0){
            setSyncLineHeight(syncLineHeight)
        }
    }
    // ============================================================================================
    //
    //  Util
    //
    // ============================================================================================
    private fun forceLineBreak(){
        val currentWidth = measuredWidth
        // setText below triggers another layout and draw, so without this check each draw would
        // rewrite the text again.
        if(lastMeasuredWidth == currentWidth) {
            return
        }else{
            lastMeasuredWidth = currentWidth
        }

        val fullBuilder = StringBuilder()
        val lineBuilder = StringBuilder()

        // Spaces and newlines both split words, so breaks inserted by an earlier pass are dropped
        // and the text is rewrapped for the new width.
        val seq = text.split(" ", "\n")
        // Pixels already used on the current visual line by the tail of a word wider than the
        // view; for a 700 px word in a 300 px view it is 700 % 300 = 100.
        var lineSpaceWidth = 0
        seq.forEach { text->

            if(lineBuilder.isEmpty() && lineSpaceWidth == 0){
                lineBuilder.append(text)
                val lineWidth = paint.measureText(lineBuilder.toString()).toInt()
                if(lineWidth > currentWidth){
                    fullBuilder.append(lineBuilder.toString())
                    lineBuilder.clear()
                    lineSpaceWidth = lineWidth % currentWidth
                }
                return@forEach
            }

            // A word joins the line only when " word" fits strictly within the width left after
            // the line and any leftover tail.
            if(currentWidth - lineSpaceWidth  - paint.measureText(lineBuilder.toString())> paint.measureText(" $text").toInt()){
                lineBuilder.append(" ").append(text)
            }
            else{
                // Otherwise the line ends with an explicit newline and the word starts the next
                // line, or is emitted alone if it is wider than the view.
                lineBuilder.append("\n")
                fullBuilder.append(lineBuilder.toString())
                lineBuilder.clear()
                val len = paint.measureText(text).toInt()
                if(currentWidth < len){
                    fullBuilder.append(text)
                    lineSpaceWidth = len % currentWidth
                }
                else{
                    lineBuilder.append(text)
                    lineSpaceWidth = 0
                }


            }
        }
        if(lineBuilder.isNotEmpty()){
            fullBuilder.append(lineBuilder.toString())
            lineBuilder.clear()
        }
        val changeText = fullBuilder.toString()
        setText(changeText)
    }

    fun setSyncLineHeight(lineHeight:Int){
        if(lineHeight < 0){
            return
        }

        // Returns the font's recommended line spacing in pixels, and the difference becomes extra
        // spacing: a 20 px font with lineHeight 28 gets 8 px added, with the multiplier kept at 1.
        val fontMetricsInt: Int = paint.getFontMetricsInt(null)

        if(lineHeight != fontMetricsInt) {
            setLineSpacing((lineHeight - fontMetricsInt).toFloat(), 1f)
        }
    }
}
