/*
 * Fetches and keeps bitmaps, by url, for a native ad's main image, profile image and icon image,
 * and reports progress through callbacks. The constructors collect those urls into a fixed map of
 * CachedImage entries. loadImage serves one url, while preload starts every entry and counts
 * results in GroupCountCallback. Each image load is wrapped in TimedImageCallback and the whole
 * preload in TimedPreloadCallback, so each wrapper passes on at most one final result. While loads
 * are pending, the caller gets a DisposerGroup that cancels them and reports onCancel.
 */
package com.kakao.adfit.image

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.kakao.adfit.network.LoaderFactory
import com.kakao.adfit.common.volley.VolleyError
import com.kakao.adfit.util.Disposable
import com.kakao.adfit.loader.ImageLoader
import com.kakao.adfit.loader.ImageLoader.ImageListener
import com.kakao.adfit.loader.ImageLoader.ImageResponse

/**
 *  네이티브 광고의 이미지를 url 단위로 캐시하고 미리 로드한다.
 */
internal class NativeImagePreloader private constructor(
    context: Context,
    private val primaryUrl: String?, // 필수 다운로드 대상
    private val imageCache: Map<String, CachedImage>,
) {

    private val loader: ImageLoader = LoaderFactory.create(context).imageLoader

    /**
     * A null primaryUrl finds no entry, so the result is true and nothing blocks readiness.
     */
    val isPrimaryLoaded: Boolean
        get() = imageCache[primaryUrl]?.hasBitmap() ?: true

    /**
     * True for an empty map as well, so an ad with no image urls is ready at once.
     */
    val isAllLoaded: Boolean
        get() = imageCache.values.all { it.hasBitmap() }

    constructor(
        context: Context,
        nativeAd: NativeAd
    ) : this(
        context,
        primaryUrl = nativeAd.assetType.let {
            // Only ImageAsset and ImageAssetWrapper give a required url. Any other asset type
            // leaves it null.
            when (it) {
                is NativeAd.ImageAsset -> it.url
                is NativeAd.ImageAssetWrapper -> it.image?.url
                else -> null
            }
        },
        nativeAd = nativeAd
    )

    private constructor(
        context: Context,
        primaryUrl: String?,
        nativeAd: NativeAd
    ) : this(
        context,
        primaryUrl = primaryUrl,
        imageCache = HashMap<String, CachedImage>().apply {
            // Keys are urls, so equal urls share one entry. For example, an icon with the same url
            // as the primary image gives a map of size 1, and preload counts one load.
            primaryUrl?.let {
                put(it, CachedImage(it))
            }

            nativeAd.profileImage?.url?.let {
                put(it, CachedImage(it))
            }

            nativeAd.iconImage?.url?.let {
                put(it, CachedImage(it))
            }
        }
    )

    /**
     * Only urls collected at construction can be loaded.
     */
    fun loadImage(url: String, callback: ImageCallback) {
        imageCache[url]?.let {
            it.load(loader, callback)
        } ?: run {
            // An unknown url is reported through a post to the main looper, so onError arrives
            // after loadImage returns, not during the call.
            Handler(Looper.getMainLooper()).post {
                callback.onError(
                    url,
                    RuntimeException("Image url is not initialized. [url = $url]")
                )
            }
        }
    }

    fun preload(callback: PreloadCallback) {
        // In this case onReady is called synchronously and onPreparing is never sent.
        if (isAllLoaded) {
            callback.onReady()
            return
        }

        val preloadCallback = TimedPreloadCallback(callback)

        // GroupCountCallback fills this list through onLoading as each load starts, so
        // DisposerGroup sees every pending request.
        val disposers = ArrayList<Disposable>(imageCache.size)
        val countCallback = GroupCountCallback(
            disposers = disposers,
            preloader = this,
            callback = preloadCallback,
            remaining = imageCache.size
        )

        // Entries that already hold a bitmap call back inside load, so remaining can drop, or
        // onFailed can fire, during this loop.
        for ((_, cachedImage) in imageCache) {
            cachedImage.load(loader, countCallback)
        }

        // For example, with three urls and two already cached, remaining is 1 here and a disposer
        // group for the one pending load is sent. If onFailed already fired, the wrapper has
        // dropped its callback and onPreparing is not passed on.
        if (countCallback.remaining > 0) {
            preloadCallback.onPreparing(DisposerGroup(disposers, preloadCallback))
        }
    }

    private class CachedImage(
        val url: String
    ) {

        var bitmap: Bitmap? = null

        fun hasBitmap(): Boolean {
            return bitmap != null
        }

        fun load(
            loader: ImageLoader,
            callback: ImageCallback
        ) {
            // A stored bitmap is returned at once, with no wrapper and no request.
            val currentBitmap = bitmap
            if (currentBitmap != null) {
                callback.onLoaded(url, currentBitmap)
                return
            }
            val callbackWrapper = TimedImageCallback(callback)
            val callback = object : ImageListener {
                override fun onResponse(response: ImageResponse, isCache: Boolean) {
                    // A response without a bitmap produces no callback.
                    val newBitmap = response.bitmap ?: return
                    bitmap = newBitmap
                    callbackWrapper.onLoaded(url, newBitmap)
                }

                override fun onError(error: VolleyError) {
                    // If a bitmap was stored earlier, an error is reported as a successful load.
                    bitmap?.let {
                        callbackWrapper.onLoaded(url, it)
                    } ?: callbackWrapper.onError(url, error)
                }
            }
            val response = loader.load(
                url = url,
                listener = callback
            )
            // 즉시 결과가 없으면 로딩을 취소할 수 있는 disposer를 전달한다.
            if (response.bitmap == null) {
                // The disposer's onSkipped goes through the same wrapper, so it is dropped after a
                // load or error has already been delivered.
                callbackWrapper.onLoading(
                    url,
                    ImageLoadDisposer(
                        response,
                        callbackWrapper,
                        this@CachedImage
                    )
                )
            }
        }

        private class ImageLoadDisposer(
            private val response: ImageResponse,
            private val callbackWrapper: ImageCallback,
            private val cached: CachedImage
        ) : Disposable {
            var isDisposed = false
                private set

            override fun dispose() {
                // Repeat calls do nothing, so the request is cancelled and skipped once at most.
                if (isDisposed) return
                isDisposed = true
                response.cancel()
                callbackWrapper.onSkipped(cached.url)
            }
        }

    }

    /**
     * remaining starts at the number of entries. onSkipped keeps its no-op default, so cancelled
     * loads never count down.
     */
    private class GroupCountCallback(
        private val disposers: ArrayList<Disposable>,
        private val preloader: NativeImagePreloader,
        private val callback: PreloadCallback,
        var remaining: Int
    ) : ImageCallback {

        override fun onLoading(url: String, loadingDisposer: Disposable) {
            disposers += loadingDisposer
        }

        override fun onLoaded(url: String, bitmap: Bitmap) {
            countDown()
        }

        override fun onError(url: String, e: Exception) {
            // A primary error fails at once and is never counted. remaining therefore stays at 1
            // or more, and onReady cannot follow.
            if (url == preloader.primaryUrl) {
                callback.onFailed()
            } else {
                countDown()
            }
        }

        private fun countDown() {
            remaining--
            if (remaining == 0) {
                // When the count reaches zero, the primary bitmap in the cache is checked again
                // before onReady is sent.
                if (preloader.isPrimaryLoaded) {
                    callback.onReady()
                } else {
                    callback.onFailed()
                }
            }
        }
    }

    private class DisposerGroup(
        private val disposers: List<Disposable>,
        private val callback: TimedPreloadCallback
    ) : Disposable {

        var isDisposed: Boolean = false
            private set

        override fun dispose() {
            if (isDisposed) return

            isDisposed = true
            // Every pending load is cancelled first. onCancel then reaches the caller only if no
            // final result was delivered.
            for (disposer in disposers) {
                disposer.dispose()
            }
            callback.onCancel()
        }
    }

    private class TimedPreloadCallback(
        preloadCallback: PreloadCallback
    ) : PreloadCallback {
        private val startTime = SystemClock.elapsedRealtime()
        /**
         * This is cleared by the first of onReady, onFailed or onCancel, so only one of them
         * reaches the caller and onPreparing stops being forwarded.
         */
        private var callback: PreloadCallback? = preloadCallback

        override fun onPreparing(preparingDisposer: Disposable) {
            callback?.onPreparing(preparingDisposer)
        }

        override fun onReady() {
            callback?.let {
                callback = null
                it.onReady()
            }
        }

        override fun onFailed() {
            callback?.let {
                callback = null
                it.onFailed()
            }
        }

        override fun onCancel() {
            callback?.let {
                callback = null
                it.onCancel()
            }
        }
    }

    private class TimedImageCallback(
        callback: ImageCallback
    ) : ImageCallback {

        private val startTime: Long = SystemClock.elapsedRealtime()
        /**
         * Cleared by the first of onSkipped, onLoaded or onError. onLoading is passed on without
         * clearing it.
         */
        private var callback: ImageCallback? = callback

        override fun onSkipped(url: String) {
            callback?.let {
                callback = null
                it.onSkipped(url)
            }
        }

        override fun onLoading(url: String, loadingDisposer: Disposable) {
            callback?.onLoading(url, loadingDisposer)
        }

        override fun onLoaded(url: String, bitmap: Bitmap) {
            callback?.let {
                callback = null
                it.onLoaded(url, bitmap)
            }
        }

        override fun onError(url: String, e: Exception) {
            callback?.let {
                callback = null
                it.onError(url, e)
            }
        }
    }

    companion object

    /**
     * onPreparing and onReady have no-op defaults. Implementers must handle onFailed and onCancel.
     */
    interface PreloadCallback {
        fun onPreparing(preparingDisposer: Disposable) = Unit

        fun onReady() = Unit

        fun onFailed()

        fun onCancel()
    }

    /**
     * onSkipped and onLoading have no-op defaults. onLoaded and onError are required.
     */
    interface ImageCallback {
        fun onSkipped(url: String) = Unit

        fun onLoading(url: String, loadingDisposer: Disposable) = Unit

        fun onLoaded(url: String, bitmap: Bitmap)

        fun onError(url: String, e: Exception)
    }
}
