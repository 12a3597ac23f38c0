/*
 * Shows a vertical list of banner rows followed by one footer row, with the footer always in the
 * last position. getItemViewType and getItemCount decide which holder onCreateViewHolder builds
 * for each position. onBindViewHolder collapses any row whose pid is missing from
 * NewsV2Activity.downloadBannerList and records its position in notDownloadIndex. Other rows load
 * their image and take a height from the bitmap's aspect ratio times parentWidth. The footer is
 * shown only while notDownloadIndex holds positions, so it reflects only rows bound before it. Its
 * refresh button preloads those images and rebinds every row.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.core.Logger
import com.galvivo.promotion.R
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

/**
 * When mItemList is null, getItemCount returns 0, so the list is empty and has no footer.
 */
class NewsV2BannerRecyclerViewAdapter(private val activity: Activity, private val mItemList: ArrayList<BannerList.Banner>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Looks up its child views once per holder. A tap on the banner image is reported through the
     * adapter's itemClickListener with the holder's current position.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
        internal val layout: ConstraintLayout = itemView.findViewById(R.id.bannerItem_layout)
        internal val itemImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_imageView)
        internal val giftImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_gift_imageView)

        internal val badgeLayout: ConstraintLayout = itemView.findViewById(R.id.promotion_news_banner_item_badge_layout)
        internal val badgeImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_badge_icon_image)
        internal val badgeTextView: TextView = itemView.findViewById(R.id.promotion_news_banner_item_badge_text)
        internal val badgeSpaceLeft: Space = itemView.findViewById(R.id.promotion_news_banner_badge_marginLeft)
        internal val badgeSpaceBottom: Space = itemView.findViewById(R.id.promotion_news_banner_badge_marginBottom)

        /**
         * The design sizes set the badge height and font size as fractions of the gift icon
         * height. On a tablet, a gift icon measured at 104 px gives a 56 px badge and a 24 px
         * font.
         */
        private val TABLET_GIFT_ICON_HEIGHT = 52f
        private val TABLET_BADGE_LAYOUT_HEIGHT = 28f
        private val TABLET_BADGE_FONT_HEIGHT = 12f

        /**
         * On a phone, a gift icon measured at 64 px gives a 40 px badge and an 18 px font.
         */
        private val MOBILE_GIFT_ICON_HEIGHT = 32f
        private val MOBILE_BADGE_LAYOUT_HEIGHT = 20f
        private val MOBILE_BADGE_FONT_HEIGHT = 9f

        init {
            // The image is darkened under a translucent black overlay with alpha 0x42 while it is
            // touched.
            itemImageView.setTouchEffect(color = Color.argb(0x42, 0, 0, 0), mode = PorterDuff.Mode.DARKEN ) { v ->
                val adapterPosition = absoluteAdapterPosition
                // The position is NO_POSITION while the holder is being removed or an adapter
                // update is pending, so such taps are dropped.
                if(adapterPosition != RecyclerView.NO_POSITION) {
                    itemClickListener?.onItemClick(v, adapterPosition)
                }
            }
        }

        // Scales the badge layout and its text to the measured gift icon height
        fun resizeBadgeLayout() {
            // The height is 0 before the view is laid out, so callers wait for a measured gift
            // icon before calling this.
            val giftImageViewHeight = giftImageView.height
            // The bool resource is looked up by name at runtime, so it must exist in the app
            // package or getBoolean throws NotFoundException.
            val isTablet = activity.resources.getBoolean(activity.resources
                .getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", activity.packageName))

            if (isTablet) {
                val badgeLayoutHeight = giftImageViewHeight * (TABLET_BADGE_LAYOUT_HEIGHT / TABLET_GIFT_ICON_HEIGHT)
                // New params replace the ones from XML. Only the two Space constraints set below
                // are kept, and any other constraint on the badge is dropped.
                val layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, badgeLayoutHeight.toInt())
                layoutParams.startToEnd = badgeSpaceLeft.id
                layoutParams.bottomToTop = badgeSpaceBottom.id

                badgeLayout.layoutParams = layoutParams
                val px = giftImageViewHeight * (TABLET_BADGE_FONT_HEIGHT / TABLET_GIFT_ICON_HEIGHT)
                // The textSize setter takes sp, so the pixel size is divided by scaledDensity. For
                // example, 24 px at a scaledDensity of 2 becomes 12 sp.
                val sp = px / activity.resources.displayMetrics.scaledDensity
                badgeTextView.textSize = sp
            } else {
                val badgeLayoutHeight = giftImageViewHeight * (MOBILE_BADGE_LAYOUT_HEIGHT / MOBILE_GIFT_ICON_HEIGHT)
                val layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, badgeLayoutHeight.toInt())
                layoutParams.startToEnd = badgeSpaceLeft.id
                layoutParams.bottomToTop = badgeSpaceBottom.id

                badgeLayout.layoutParams = layoutParams
                val px = giftImageViewHeight * (MOBILE_BADGE_FONT_HEIGHT / MOBILE_GIFT_ICON_HEIGHT)
                val sp = px / activity.resources.displayMetrics.scaledDensity
                badgeTextView.textSize = sp
            }
        }
    }

    /**
     * The footer row holds the refresh button that retries rows whose banner was not downloaded.
     */
    inner class FooterHolder(footer: View) : RecyclerView.ViewHolder(footer) {
        internal val layout: ConstraintLayout = footer.findViewById(R.id.footerItem_layout)
        internal val refreshButton: AppCompatImageView = footer.findViewById(R.id.refreshButton)
    }

    /**
     * These values are compared against viewType in onCreateViewHolder and returned by
     * getItemViewType.
     */
    private var TYPE_ITEM = 0
    private val TYPE_FOOTER = 1

    /**
     * Set from the parent's width each time a holder is created and read later in the image
     * callback. It stays 0 until the first holder exists.
     */
    internal var parentWidth = 0
    /**
     * Holds the positions of rows collapsed because their pid was not downloaded. Item binds add
     * to it, and the footer's refresh button clears it.
     */
    private var notDownloadIndex: ArrayList<Int> = ArrayList()

    // ***** OnItemClickListener *****
    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }
    internal var itemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Captured here because the RecyclerView is already measured when it asks for holders.
        parentWidth = parent.width

        return if(viewType == TYPE_ITEM) {
            ItemHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.promotion_news_banner_item,
                    parent,
                    false
                )
            )
        }
        else {
            FooterHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.promotion_news_banner_footer_item,
                    parent,
                    false
                )
            )
        }
    }

    /**
     * Row margins and height are written straight into the shared layout params of holder.layout,
     * so every branch sets them explicitly for recycled holders.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val screenSize = Util.getScreenSize(activity)
            val layoutParams = holder.layout.layoutParams as ViewGroup.MarginLayoutParams

            // Only the first row gets a top margin, as a fraction of screen height. For example, a
            // fraction of 0.05 on a 2000 px screen gives 100 px.
            if(position == 0) {
                val marginTop = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
                layoutParams.setMargins(0, (screenSize.y * marginTop).toInt(), 0, 0)
            } else {
                // Resets the margin that a recycled holder may still carry from position 0.
                layoutParams.setMargins(0, 0, 0, 0)
            }

            mItemList?.let { itemList ->
                if(NewsV2Activity.downloadBannerList.containsKey(itemList.get(position).pid).not()) {
                    // A banner not yet in the downloaded map is collapsed rather than removed, so
                    // adapter positions still match mItemList.
                    notDownloadIndex.add(position)

                    layoutParams.height = 0
                } else {
                    // Restores visibility on a holder that may have been used for a hidden row.
                    holder.layout.visibility = View.VISIBLE

                    if(itemList.get(position).image.isNotBlank()) {
                        // The image is loaded as a Bitmap at its original size so its pixel width
                        // and height give the source aspect ratio.
                        Glide.with(activity)
                            .asBitmap()
                            .load(itemList.get(position).image)
                            .override(Target.SIZE_ORIGINAL)
                            .listener(object : RequestListener<Bitmap> {
                                // Returning false keeps Glide's normal failure handling for the
                                // target.
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    Logger.w("[NewsV2BannerRecyclerViewAdapter] onLoadFailed() GlideException: ${e?.toString()}\nGlideException.message: ${e?.message}")

                                    // TODO. 더 이상은 조취없이 기존 방식대로 진행

                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Bitmap?,
                                    model: Any?,
                                    target: Target<Bitmap>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    Logger.d("[NewsV2BannerRecyclerViewAdapter] onResourceReady() height: ${resource?.height}, width: ${resource?.width}")

                                    // A null bitmap is treated as 0 by 0 here.
                                    val resourceHeight = resource?.height ?: 0
                                    val resourceWidth = resource?.width ?: 0

                                    // The row height follows the image's aspect ratio. A 1080×540
                                    // bitmap gives 0.5, so with parentWidth 1000 the row becomes
                                    // 500 px tall.
                                    val imageHeightPercent = (resourceHeight.toFloat() / resourceWidth)
                                    layoutParams.height = (imageHeightPercent * parentWidth).toInt()

                                    // Returning false lets Glide still place the bitmap into
                                    // itemImageView.
                                    return false
                                }
                            })
                            .into(holder.itemImageView)
                    }

                    // The gift icon is shown only when giftPidList contains this pid and
                    // navigation has a non-blank icon URL. If giftPidList is null, visibility is
                    // left as the holder had it.
                    NewsV2Activity.giftPidList?.let { giftPidList ->
                        if(giftPidList.contains(itemList.get(position).pid)) {
                            NewsV2Activity.navigation?.let { navigation ->
                                if(navigation.giftBoxIconUrl.isNotBlank()) {
                                    holder.giftImageView.visibility = View.VISIBLE

                                    Glide.with(activity)
                                        .load(navigation.giftBoxIconUrl)
                                        .into(holder.giftImageView)
                                }
                            }
                        } else {
                            holder.giftImageView.visibility = View.INVISIBLE
                        }
                    }

                    // Any badge type other than "gift" uses the time icon, including "shutdown".
                    itemList.get(position).badge?.let { badge ->
                        if (badge.type == "shutdown") {
                            holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                        } else if (badge.type == "gift") {
                            holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_gift_icon)
                        } else {
                            holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                        }

                        holder.badgeTextView.text = badge.title
                        holder.badgeLayout.visibility = View.VISIBLE

                        // A measured height of 0 means the row has not been laid out yet, so the
                        // resize waits for the first pre-draw with a measured gift icon. When the
                        // icon is already measured, this bind does no resize.
                        if (holder.giftImageView.measuredHeight == 0) {
                            holder.itemView.viewTreeObserver.addOnPreDrawListener(object :
                                ViewTreeObserver.OnPreDrawListener {
                                override fun onPreDraw(): Boolean {
                                    // Returning true lets the frame draw while the icon is still
                                    // unmeasured, and the listener stays attached.
                                    if ((holder as ItemHolder).giftImageView.measuredHeight == 0) {
                                        return true
                                    }
                                    // The listener is detached before resizing, so
                                    // resizeBadgeLayout runs once per registration.
                                    if ((holder as ItemHolder).itemView.viewTreeObserver.isAlive) {
                                        (holder as ItemHolder).itemView.viewTreeObserver.removeOnPreDrawListener(
                                            this
                                        )
                                    }
                                    (holder as ItemHolder).resizeBadgeLayout()
                                    // Returning false skips this frame so the next one draws with
                                    // the new badge size.
                                    return false
                                }
                            })
                        }
                    } ?: run {
                        // Without a badge, the layout is hidden with INVISIBLE, so it still takes
                        // its space.
                        holder.badgeLayout.visibility = View.INVISIBLE
                    }
                }
            }
        } else if(holder is FooterHolder) {
            // The footer height is a fraction of screen height. Its bottom margin reuses the
            // fraction that item rows use for their top margin.
            val screenSize = Util.getScreenSize(activity)
            val layoutParams = holder.layout.layoutParams as ViewGroup.MarginLayoutParams

            val item_height = Util.getFloat(activity, "promotion_news_banner_footer_item_height_percent")
            layoutParams.height = (screenSize.y * item_height).toInt()
            val item_marginBottom = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
            layoutParams.setMargins(0, 0, 0, (screenSize.y * item_marginBottom).toInt())

            for (entry in NewsV2Activity.bannerLists) {
                entry.value.bannerList.size
            }

            // The footer appears only if an item bind before it recorded an undownloaded position.
            holder.layout.visibility = if(notDownloadIndex.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

            // Each missing image is preloaded with the memory cache skipped and its source data
            // cached to disk. notifyDataSetChanged then runs right after the preloads start,
            // without waiting for them to finish.
            holder.refreshButton.setTouchEffect(Color.argb(0x42, 0, 0, 0)) { v ->
                notDownloadIndex.forEach { index ->
                    mItemList?.let { itemList ->
                        Glide.with(activity)
                            .load(itemList.get(index).image)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .listener(NewsV2BannerRecyclerViewAdapterOnBindViewHolderClosure3x1x1x1(itemList, index))
                            .preload()
                    }
                }

                notDownloadIndex.clear()
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The position equal to the list size, one past the last banner, is the footer. With a null
     * list every position reports the item type, though the count is then 0.
     */
    override fun getItemViewType(position: Int): Int {
        mItemList?.let { itemList ->
            return if (position == itemList.size) {
                TYPE_FOOTER
            } else {
                TYPE_ITEM
            }
        }
        return TYPE_ITEM
    }

    /**
     * The extra 1 is the footer row.
     */
    override fun getItemCount(): Int {
        return mItemList?.let{ itemList ->
            itemList.size + 1
        } ?: 0
    }
}
