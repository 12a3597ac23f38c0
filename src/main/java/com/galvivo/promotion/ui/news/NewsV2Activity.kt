/*
 * Shows the news board. start leaves the launch data and listener in static fields, and onCreate
 * reads them, fetches the navigation on a worker thread and adds one tab per menu. Choosing a menu
 * either opens its linked page or fetches its banners on a thread, caches them by menu id and
 * fills the recycler while preloading images into Glide's disk cache. A page opens in
 * contentViewLayout, and back steps through the page's WebView history before closing it.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.promotion.PromotionBadgeManager
import com.galvivo.promotion.PromotionNetwork
import com.galvivo.promotion.R
import com.galvivo.promotion.ui.SmoothScrollLinearLayoutManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The news board: the server's menus (navigation) along the top, the chosen menu's banners below;
 * a banner, or a menu that is a page of its own, opens in a framed or a full-screen page. When the news was not
 * forced on the player, the bottom bar offers "don't show again" (forceListener).
 */
class NewsV2Activity : FragmentActivity() {
    /**
     * menu is compared with each menu id as text to pick the first tab; isForced hides the opt-out
     * bar and is passed to the framed page; type goes to the badge and force callbacks.
     */
    class Data(val menu: String, val isForced: Boolean, val type: String)

    interface ForceListener {
        fun onClickedForceButton(type: String)
    }

    /**
     * start passes nothing through the Intent, so each new instance reads startData and listener
     * from here in onCreate, and the last start call wins.
     */
    companion object {
        /** Banner images in Glide's disk cache, by pid; the list shows only these. */
        val downloadBannerList = HashMap<Int, String>()
        var giftPidList: ArrayList<Int>? = null
        var navigation: Navigation? = null
        val bannerLists = HashMap<Int, BannerList>()
        var forceListener: ForceListener? = null
        private var startData: Data? = null
        private var listener: Promotion.PromotionViewListener? = null

        fun start(activity: Activity, data: Data, giftPidList: ArrayList<Int>?, listener: Promotion.PromotionViewListener?) {
            startData = data
            this.giftPidList = giftPidList
            this.listener = listener
            activity.startActivity(Intent(activity, NewsV2Activity::class.java))
        }
    }

    lateinit var data: Data
    private lateinit var contentViewLayout: FrameLayout
    private lateinit var menuLayout: LinearLayout
    private lateinit var bannerRecyclerView: RecyclerView
    private var selectedMenuId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a prior start the board opens forced with type "news"; an empty menu never
        // equals an Int id's text, so the first sorted menu is chosen.
        data = startData ?: Data("", true, "news")
        setContentView(R.layout.news_v2_activity)
        contentViewLayout = findViewById(R.id.contentView_layout)
        menuLayout = findViewById(R.id.menu_layout)
        bannerRecyclerView = findViewById<RecyclerView>(R.id.banner_recyclerView).apply {
            layoutManager = SmoothScrollLinearLayoutManager(this@NewsV2Activity, LinearLayoutManager.VERTICAL, false)
        }
        findViewById<View>(R.id.news_close_button).setOnClickListener { finish() }
        val bottomLayout = findViewById<ConstraintLayout>(R.id.bottom_layout)
        bottomLayout.visibility = if (data.isForced) View.GONE else View.VISIBLE
        // Reports the opt-out for this board type and closes; the bar can only be tapped when the
        // board is not forced.
        bottomLayout.setOnClickListener {
            forceListener?.onClickedForceButton(data.type)
            finish()
        }
        val tapLayout = findViewById<ConstraintLayout>(R.id.tap_layout)
        tapLayout.viewTreeObserver.let { it.addOnGlobalLayoutListener(NewsV2ActivityInitForceLayoutClosure(it, this, contentViewLayout, bottomLayout, tapLayout)) }

        // OPENED is sent on every onCreate before any network result, so it arrives even when the
        // navigation request then fails and the board finishes.
        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.OPENED)
        PromotionNetwork.increaseCount(PromotionNetwork.IncreaseCountSupportType.NEWS)
        // A failed response and a Navigation constructor that throws both give null, which
        // finishes the activity.
        Thread {
            val request = PromotionNetwork.navigation()
            val result = request.response.takeIf { it.isSuccess }?.resultObject?.let { runCatching { Navigation(it) }.getOrNull() }
            runOnUiThread {
                navigation = result
                if (result == null) finish() else showMenus(result)
            }
        }.start()
    }

    private fun showMenus(navigation: Navigation) {
        // Tabs follow the menus' order field; an empty list adds no tabs and selects nothing.
        val menus = navigation.menuList.sortedBy { it.order }
        menus.forEach { menu ->
            menuLayout.addView(TextView(this).apply {
                text = menu.title
                setOnClickListener { selectMenu(menu) }
            })
        }
        (menus.find { it.id.toString() == data.menu } ?: menus.firstOrNull())?.let { selectMenu(it) }
    }

    private fun selectMenu(menu: Navigation.Menu) {
        // Set before the fetch so that a late reply can tell whether its menu is still the current
        // one.
        selectedMenuId = menu.id
        PromotionBadgeManager.contentsRequested(menu.id.toString(), data.type)
        contentViewLayout.removeAllViews()
        // A menu whose contents carry a link is itself a page: it opens directly with
        // contents.area as its view type, and no banners are fetched.
        val link = menu.contents?.link.orEmpty()
        if (link.isNotBlank()) {
            showPage(link, menu.contents?.area.orEmpty())
            return
        }
        Thread {
            val response = PromotionNetwork.bannerList(menu.promotionType, menu.bannerType).response
            // The banner array is wrapped as {"banner": [...]} for BannerList; a missing array
            // gives an empty list.
            val bannerList = BannerList(JSONObject().put("banner", response.bannerList ?: JSONArray()))
            runOnUiThread {
                // Once the activity is finishing, the reply is dropped and no views are touched.
                if (isFinishing) return@runOnUiThread
                bannerLists[menu.id] = bannerList
                // Stale replies are still cached but not shown: if the player taps menu A and then
                // menu B, A's late reply only fills bannerLists.
                if (selectedMenuId != menu.id) return@runOnUiThread
                showBanners(bannerList.bannerList)
            }
        }.start()
    }

    private fun showBanners(banners: ArrayList<BannerList.Banner>) {
        val adapter = NewsV2BannerRecyclerViewAdapter(this, banners)
        adapter.setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                val banner = banners.getOrNull(position) ?: return
                PromotionNetwork.newsLogClickAPI(banner.pid) { }
                showPage(banner.link, banner.viewType)
            }
        })
        bannerRecyclerView.adapter = adapter
        // Banners with a blank image, or whose pid is already in downloadBannerList, are not
        // requested again.
        banners.forEachIndexed { index, banner ->
            if (banner.image.isBlank() || downloadBannerList.containsKey(banner.pid)) return@forEachIndexed
            val downloaded = NewsV2BannerRecyclerViewAdapterOnBindViewHolderClosure3x1x1x1(banners, index)
            // DATA keeps the original download on disk, and preload fetches it without a view
            // target.
            Glide.with(this).load(banner.image).diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) =
                        downloaded.onLoadFailed(e, model, target, isFirstResource)

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        downloaded.onResourceReady(resource, model, target, dataSource, isFirstResource)
                        // The row is rebound once its image is ready; returning false leaves
                        // Glide's default handling in place.
                        adapter.notifyItemChanged(index)
                        return false
                    }
                }).preload()
        }
    }

    /** A page in a frame, or over the whole screen when its view type (or area) is "fullscreen". */
    private fun showPage(url: String, viewType: String) {
        val basePostData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
        // Only one page is kept at a time: any earlier page is removed before the new one is
        // added.
        contentViewLayout.removeAllViews()
        contentViewLayout.addView(
            if (viewType == "fullscreen") NewsV2FullScreenView(this, url, basePostData)
            else NewsV2FrameView(this, data.isForced, url, basePostData)
        )
        contentViewLayout.visibility = View.VISIBLE
    }

    /** The page on screen, if any. */
    internal val pageView: NewsV2View?
        get() = contentViewLayout.getChildAt(0) as? NewsV2View

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first steps through the page's WebView history and then closes the page; only when
        // no page is open does it leave the activity.
        val page = pageView
        when {
            page == null -> super.onBackPressed()
            page.mWebView.canGoBack() -> page.mWebView.goBack()
            else -> contentViewLayout.removeAllViews()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // CLOSED is sent only when the activity is really finishing, and the static listener is
        // then cleared, so CLOSED is reported once for each start.
        if (isFinishing) {
            listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
            listener = null
        }
    }
}
