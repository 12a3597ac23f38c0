package com.galvivo.ui.common.view

import android.app.Activity
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient

/**
 * Base view class for hive-ui.
 */
abstract class HiveView(val activity: Activity) : FrameLayout(activity) {
    
    private val TAG = "HiveView"
    protected lateinit var mRoot: HiveView
    protected lateinit var webView: HiveWebView
    
    /**
     * Initialize the view with the given parameters.
     */
    fun initialize(
        activity: Activity,
        url: String? = null,
        postData: String? = null,
        webViewClient: HiveWebViewClient? = null,
        webChromeClient: WebChromeClient? = null
    ) {
        // onCreateView must assign webView before the check below; if it does not, the view still
        // shows but no clients are set and no URL is loaded.
        onCreateView(activity)
        if (::webView.isInitialized) {
            Logger.d(TAG, "onCreateWebView")
            onCreateWebView(webViewClient, webChromeClient)
            onLoadWebView(url, postData)
        } else {
            Logger.d(TAG, "Not onCreateWebView. ")
        }
    }
    
    /**
     * Creates the view.
     * 
     * In this call, subclasses should load their own view layout.
     * [webView] must be assigned with a valid object, otherwise,
     * [onCreateWebView] does not occur.
     * 
     * @param activity The activity
     */
    abstract fun onCreateView(activity: Activity)
    
    /**
     * Creates the webview. (called only if [webView] is initialized)
     * @param webViewClient The WebViewClient
     * @param webChromeClient The WebChromeClient
     */
    open fun onCreateWebView(
        webViewClient: HiveWebViewClient?,
        webChromeClient: WebChromeClient?
    ) {
        webView.apply {
            webViewClient?.let { setWebViewClient(it) }
            webChromeClient?.let { setWebChromeClient(it) }
            
            settings.apply {
                // The "Android" interface below is reachable only from JavaScript, so it would be
                // inert with scripting off.
                javaScriptEnabled = true
                defaultTextEncodingName = Charsets.UTF_8.name()
                // Cached copies are preferred over the network even when stale, which makes
                // reload() after retry able to serve a cached copy.
                cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
            
            // Add JavaScript interface for retry functionality
            addJavascriptInterface(object {
                @JavascriptInterface
                fun retry() {
                    Log.d("JS", "retry no params")
                    // JavaScript interface calls arrive on a background thread, but the WebView
                    // must be used on the UI thread.
                    activity.runOnUiThread {
                        retryFailedPage()
                    }
                }
                
                @JavascriptInterface
                fun retry(json: String) {
                    Log.d("JS", "retry with params: $json")
                    activity.runOnUiThread {
                        retryFailedPage()
                    }
                }
            }, "Android")
        }
    }
    
    private fun retryFailedPage() {
        val backIndex = if (webView.url?.contains("hive_error_embed.html") == true) getBackUrlIndex() else 0
        if (backIndex != 0) webView.goBackOrForward(backIndex) else webView.reload()
    }
    
    /**
     * Loads the webview. (called only if [webView] is initialized)
     * @param url The URL to load
     * @param postData The POST data
     */
    open fun onLoadWebView(url: String?, postData: String?) {
        url?.let {
            if (it.isNotEmpty()) {
                // A non-empty postData turns the request into a UTF-8 POST; an empty or null URL
                // loads nothing.
                if (!postData.isNullOrEmpty()) {
                    webView.postUrl(it, postData.toByteArray(Charsets.UTF_8))
                } else {
                    webView.loadUrl(it)
                }
            }
        }
    }
    
    /**
     * Calculates the appropriate back navigation index.
     * Skips over error pages to find a valid URL to navigate to.
     * 
     * @return The index to use with webView.goBackOrForward()
     */
    protected fun getBackUrlIndex(): Int {
        var backIndex = -1
        val history = webView.copyBackForwardList()
        // Walks back from the entry before the current one while entries are error pages. Example:
        // the current entry is 4, entries 3 and 2 are error pages and entry 1 is not. That gives
        // -3, which lands on entry 1.
        var index = history.currentIndex - 1
        
        while (index > -1) {
            val url = history.getItemAtIndex(index).url
            if (!url.contains("hive_error_embed.html")) {
                break
            }
            backIndex--
            index--
        }
        
        // If the computed step cannot be taken, it falls back to 0, meaning stay on the current
        // page.
        if (!webView.canGoBackOrForward(backIndex)) {
            backIndex = 0
        }
        return backIndex
    }
    
    /**
     * Calculates the appropriate forward navigation index.
     * Skips over error pages to find a valid URL to navigate to.
     * 
     * @return The index to use with webView.goBackOrForward()
     */
    protected fun getForwardUrlIndex(): Int {
        var forwardIndex = 0
        val history = webView.copyBackForwardList() ?: return forwardIndex
        
        var index = history.currentIndex + 1
        // Starts at +1 and adds one for each error page skipped forward. As going back does, it
        // returns 0 when the step cannot be taken.
        var forward = 1
        val length = history.size
        
        while (index < length) {
            val url = history.getItemAtIndex(index).url
            if (!url.contains("hive_error_embed.html")) {
                break
            }
            forward++
            index++
        }
        
        forwardIndex = if (webView.canGoBackOrForward(forward)) forward else 0
        return forwardIndex
    }
}
