/*
 * Shows a web page fullscreen with a spinner and a close button, closing the activity when
 * dismissed. On construction it hands its URL, POST data and two clients to HiveView.initialize,
 * which calls onCreateView to inflate the layout and bind the views, then configures and loads the
 * web view. The WebViewClient shows the spinner while a page loads and swaps in a bundled error
 * page when a load fails, and the close button's drawables follow whether that error page is
 * showing. The close button, and a back press with no history left, both notify the listener and
 * then finish the activity.
 */
package com.galvivo.ui.common.view

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.view.HiveAnimationButton

/**
 * WebView based fullscreen view with a close button.
 */
class HiveFullscreenView(
    activity: Activity,
    data: HiveFullscreenViewData,
    private val listener: OnClosedListener?
) : HiveView(activity) {
    
    private val url: String? = data.url
    private val postData: String? = data.postData
    private val schemeHandler: SchemeHandler? = data.schemeHandler
    private val chromeClient: WebChromeClient? = data.chromeClient
    
    private lateinit var progressBar: ProgressBar
    private lateinit var closeButton: HiveAnimationButton
    
    private val errorPageUrl = "file:///android_res/raw/hive_error_embed.html"
    
    /**
     * Its callbacks use progressBar and closeButton, which are set in onCreateView before any page
     * can start loading.
     */
    private val mWebViewClient: HiveWebViewClient = object : HiveWebViewClient(schemeHandler) {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            progressBar.visibility = VISIBLE
            // Passes true for every page except the bundled error page, so the close button
            // switches back once real content loads again.
            setCloseButtonColor(!url.startsWith(errorPageUrl))
        }
        
        override fun onPageFinished(view: WebView, url: String) {
            progressBar.visibility = GONE
        }
        
        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            showErrorPage(view)
        }
        
        private fun showErrorPage(view: WebView?) {
            // Stops the failed load first so it cannot overwrite the error page. The error page
            // then becomes a history entry, which HiveView's retry logic steps back over.
            view?.stopLoading()
            val gameLanguage = Configuration.gameLanguage
            // The game language travels as the lang query parameter, for example
            // "...hive_error_embed.html?lang=en".
            view?.loadUrl("${errorPageUrl}?lang=$gameLanguage")
            setCloseButtonColor(false)
        }
    }
    
    private val mChromeClient: WebChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            progressBar.progress = newProgress
        }
        
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Delegates file picking to the caller's client when one was supplied. Otherwise the
            // base WebChromeClient returns false and no chooser opens.
            return if (chromeClient != null) {
                chromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            } else {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }
    }
    
    /**
     * Must stay below the client properties, because Kotlin runs initializers in declaration order
     * and the clients would otherwise still be null here.
     */
    init {
        initialize(activity, url, postData, mWebViewClient, mChromeClient)
    }
    
    override fun onCreateView(activity: Activity) {
        val layoutId = Resource.getLayoutId(activity, "hive_authv4_dialog")
        mRoot = View.inflate(activity, layoutId, this) as HiveView
        
        // Assigning webView here lets initialize go on to configure and load it.
        webView = findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
        
        closeButton = findViewById(Resource.getViewId(activity, "hive_authv4_close_button"))
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                listener?.onClosed()
                activity.finish()
            }
        })
        setCloseButtonColor(true)
        
        progressBar = findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
        
        // Handle back press
        if (activity is ComponentActivity) {
            // Back handling is registered only for a ComponentActivity; other activities get none
            // from this view.
            onBackPressed(activity)
        }
    }
    
    private fun onBackPressed(activity: ComponentActivity) {
        // Registering with the activity as lifecycle owner removes the callback once the activity
        // is destroyed.
        activity.onBackPressedDispatcher.addCallback(
            activity,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Steps back through web history first and closes only when nothing is left.
                    if (webView.canGoBack()) {
                        Logger.d("[HiveFullscreenView] onBackPressed goBack()")
                        webView.goBack()
                    } else {
                        Logger.d("[HiveFullscreenView] onBackPressed activity finish()")
                        listener?.onClosed()
                        activity.finish()
                    }
                }
            }
        )
    }
    
    /**
     * true selects the _dark drawable set and false the plain set; the still image and both
     * animation ids change together so they stay matched.
     */
    private fun setCloseButtonColor(white: Boolean) {
        if (white) {
            closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up_dark)
            closeButton.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down_dark
            closeButton.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up_dark
        } else {
            closeButton.setImageResource(R.drawable.authv4_social_close_btn_down_to_up)
            closeButton.offAnimationResourcesId = R.drawable.authv4_social_close_btn_up_to_down
            closeButton.onAnimationResourcesId = R.drawable.authv4_social_close_btn_down_to_up
        }
    }
}
