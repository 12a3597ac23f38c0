/*
 * Glide listener for one banner image, reading the banner at the captured index on each callback.
 * Both callbacks log the image, and only a successful load also records it in
 * NewsV2Activity.downloadBannerList under the banner's pid. Returning false from both lets Glide
 * carry on with its usual handling of the target.
 */
package com.galvivo.promotion.ui.news

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.core.Logger

internal class NewsV2BannerRecyclerViewAdapterOnBindViewHolderClosure3x1x1x1(
    private val banners: ArrayList<BannerList.Banner>,
    private val index: Int
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        Logger.w("[NewsV2BannerRecyclerViewAdapter] load(${banners[index].image}) onLoadFailed()\nGlideException: $e")
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        Logger.d("[NewsV2BannerRecyclerViewAdapter] load(${banners[index].image}) onResourceReady()\n")
        // A later successful load for a banner with the same pid replaces the recorded image.
        NewsV2Activity.downloadBannerList[banners[index].pid] = banners[index].image
        return false
    }

}
