/*
 * News view that shows a web page inside a rounded frame, with an optional bottom bar holding a
 * touchable "force" control. onCreateView inflates the layout and wires the back button and force
 * bar. isForced hides the bar and skips the padding that keeps content clear of it. A touch
 * gesture on the bar animates the button on and off, and releasing inside closes the
 * NewsV2Activity after notifying its force listener. isForced survives state saving as a string
 * and rebuilds the bar on restore.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.customview.view.AbsSavedState
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.core.webview.HiveWebView
import com.galvivo.promotion.R
import com.galvivo.promotion.ui.RoundedCornerView
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.view.HiveAnimationButton
import org.json.JSONObject

internal class NewsV2FrameView : NewsV2View {
    /**
     * When true, the bottom bar is invisible and the web content gets no bottom padding.
     */
    var isForced: Boolean = true
    lateinit var bottomLayout: ConstraintLayout
    lateinit var roundedCornerView: RoundedCornerView
    private lateinit var forceTextView: AppCompatTextView
    private lateinit var forceBtn: AppCompatImageView
    private var backBtn: AppCompatImageView? = null
    /**
     * Tracks whether the "on" animation is showing, so each on or off animation starts only when
     * the state actually changes.
     */
    private var isOnForce = false


    constructor(
        activity: Activity,
        isForced: Boolean = true,
        url: String = "",
        basePostData: JSONObject? = null,
        showBackButton: Boolean = true
    ) : super(activity, url, basePostData, showBackButton) {
        // Assigned before initialize so that initForceLayout, run from onCreateView, reads the
        // caller's value.
        this.isForced = isForced
        setViewType(ViewType.FrameView)
        initialize()
    }

    override fun onCreateView() {
        val v = View.inflate(activity, R.layout.news_frame_view, this) as ViewGroup
        roundedCornerView = v.findViewById(R.id.rounded_corner)
        bottomLayout = v.findViewById(R.id.contentLayout_bottom)
        setWebView(v.findViewById<HiveWebView>(R.id.webView))
        forceTextView = findViewById(R.id.forceTextView)
        forceBtn = findViewById(R.id.forceBtn)
        initBackButton()
        initForceLayout()

        // Orientation picks the corner sizing arguments: the first argument is 1 in portrait and 0
        // in landscape, each with its own scale value.
        if (Util.isPortrait(activity)) {
            roundedCornerView.setScaledCornerSize(1, 439f, 8.5f)
        } else {
            roundedCornerView.setScaledCornerSize(0, 456f, 8.5f)
        }
    }

    private fun initBackButton() {
        backBtn = rootView.findViewById<HiveAnimationButton>(R.id.back_imageView)
            .apply {
                setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
                    override fun onClick() {
                        onBackPressed()
                    }
                })
                visibility = if (showBackButton) View.VISIBLE else View.INVISIBLE
            }
    }

    private fun initForceLayout() {
        // INVISIBLE keeps the bar's space in the layout, unlike GONE, so measuredHeight stays
        // available.
        bottomLayout.visibility = if (isForced) View.INVISIBLE else View.VISIBLE

        bottomLayout.viewTreeObserver.apply {
            if (!isAlive) {
                return@apply
            }
            // Runs once after the first layout pass, when the bar has a measured height. For
            // example, a 120 px bar gives the rounded view 120 px of bottom padding so the page is
            // not covered.
            addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (isAlive) {
                        removeOnGlobalLayoutListener(this)
                    }

                    if (!isForced) {
                        roundedCornerView.setPadding(0, 0, 0, bottomLayout.measuredHeight)
                    }
                }
            })
        }

        val screenSize = Util.getScreenSize(activity)
        val forceTextViewHeightPercent = Util.getFloat(activity, "promotion_news_force_textView_height_percent")
        // The result is in sp because the textSize setter takes sp. With a 1920 px screen height,
        // a 0.03 percent value and a scaledDensity of 3, this gives 19.2 sp, about 57.6 px, which
        // is 3% of the screen height.
        val textViewSp = (screenSize.y * forceTextViewHeightPercent / resources.displayMetrics.scaledDensity)
        forceTextView.textSize = textViewSp
        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        // Highlights the force button while the touch stays inside the layout; releasing inside closes the activity
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener { v, e ->
            when (e.action) {
                // A press always turns the highlight on, since it starts inside the layout.
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                // Dragging out of the layout turns the highlight off, and dragging back in turns
                // it on again.
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, e)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()

                        // The close runs 100 ms after release. If activity is not a
                        // NewsV2Activity, nothing happens. If forceListener is null, the activity
                        // still finishes, just without the notification.
                        if (isViewInside(v, e)) {
                            postDelayed({
                                val newsV2Activity = activity as? NewsV2Activity
                                newsV2Activity?.let {
                                    NewsV2Activity.forceListener?.onClickedForceButton(newsV2Activity.data.type)
                                    newsV2Activity.finish()
                                }
                            }, 100L)

                        }
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    if (isOnForce) {
                        isOnForce = false
                        startForceOffAnimation()
                    }
                }
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * Re-runs the setup with the restored isForced. This adds another one-shot layout listener and
     * replaces the touch listener.
     */
    private fun updateView() {
        initBackButton()
        initForceLayout()
    }

    private fun isViewInside(v: View?, e: MotionEvent): Boolean {
        if (v == null) {
            return false
        }

        // Uses view-local coordinates, and the edges count as inside. For example, on a 200 x 100
        // view, (150, 120) is outside because y > 100, while (200, 100) is inside.
        if (e.x < 0 || e.y < 0 || e.x > v.measuredWidth || e.y > v.measuredHeight) {
            return false
        }

        return true
    }

    private fun startForceOnAnimation() {
        val drawable = AnimatedVectorDrawableCompat.create(
            activity, Resource.getDrawableId(activity, "promotion_news_force_from_off_to_on")
        )

        drawable?.let {
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }

        // Only the color attribute differs from the off animation: newsOnColor here, newsOffColor
        // there, with black as the fallback for both.
        val typedArray = activity.theme.obtainStyledAttributes(R.styleable.NewsColorStyle)
        val color = typedArray.getColor(R.styleable.NewsColorStyle_newsOnColor, Color.BLACK)
        typedArray.recycle()

        forceTextView.setTextColor(color)
    }

    private fun startForceOffAnimation() {
        val drawableId = Resource.getDrawableId(activity, "promotion_news_force_from_on_to_off")
        val drawable = AnimatedVectorDrawableCompat.create(activity, drawableId)

        drawable?.let {
            forceBtn.setImageDrawable(drawable)
            drawable.start()
        }

        val typedArray = activity.theme.obtainStyledAttributes(R.styleable.NewsColorStyle)
        val color = typedArray.getColor(R.styleable.NewsColorStyle_newsOffColor, Color.BLACK)
        typedArray.recycle()

        forceTextView.setTextColor(color)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        // A null super state yields null, so isForced is not saved in that case.
        val savedState = superState?.let { SavedState(it).apply {
            isForced = this@NewsV2FrameView.isForced.toString()
        } }
        return savedState
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state !is NewsV2FrameView.SavedState) {
            return super.onRestoreInstanceState(state)
        }
        super.onRestoreInstanceState(state.superState)

        // A missing value restores the default of true. Only a case-insensitive "true" gives true,
        // and any other string gives false.
        isForced = state.isForced?.toBoolean() ?: true
        updateView()
    }

    /**
     * Parcelable holder that stores isForced as a nullable string after the parent view state.
     */
    internal class SavedState : AbsSavedState {
        var isForced: String? = null

        constructor(superState: Parcelable) : super(superState)

        constructor(`in`: Parcel, loader: ClassLoader?) : super(`in`, loader) {
            // Must be read in the same order writeToParcel writes, right after the parent state.
            this.isForced = `in`.readString()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(this.isForced)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.ClassLoaderCreator<SavedState> =
                object : Parcelable.ClassLoaderCreator<SavedState> {
                    override fun createFromParcel(`in`: Parcel, loader: ClassLoader): SavedState {
                        return SavedState(`in`, loader)
                    }

                    // Without a class loader, the parent state is read with a null loader.
                    override fun createFromParcel(source: Parcel): SavedState {
                        return SavedState(source, null)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
