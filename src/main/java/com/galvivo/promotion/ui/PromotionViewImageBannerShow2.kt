/*
 * Glide request listener for an image banner load that makes the banner's main layout and instance
 * visible whichever way the load ends. A failed load then reports a close through the banner's
 * button listener, and a successful one reports loading complete together with the banner's
 * mWebViewInfo. The URL is read from the shared reference at the moment each message is logged.
 */
package com.galvivo.promotion.ui

import android.graphics.drawable.Drawable
import android.view.View

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.core.Logger

import kotlin.jvm.internal.Ref

/**
 * Image Banner Show Listener
 *
 */
internal class PromotionViewImageBannerShow2(
    private val displayImageUrl: Ref.ObjectRef<String>,
    private val imageBanner: PromotionViewImageBanner,
) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
        Logger.w(PromotionView.TAG, "show(${displayImageUrl.element}) onLoadFailed()\nGlideException: $e")
        imageBanner.targetMainLayout?.setVisibility(View.VISIBLE)
        imageBanner.imageBannerInstance?.setVisibility(View.VISIBLE)
        imageBanner.buttonClickedListener?.onClose()
        // Returning false lets Glide go on with its own failure handling for the target, such as
        // showing an error drawable.
        return false
    }

    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        Logger.d(PromotionView.TAG, "show(${displayImageUrl.element}) onResourceReady()\n")
        imageBanner.targetMainLayout?.setVisibility(View.VISIBLE)
        imageBanner.imageBannerInstance?.setVisibility(View.VISIBLE)
        imageBanner.promotionViewImageViewBanner?.onLoadingComplete(imageBanner.mWebViewInfo)
        // Returning false lets Glide put the drawable on the target as usual.
        return false
    }
}
