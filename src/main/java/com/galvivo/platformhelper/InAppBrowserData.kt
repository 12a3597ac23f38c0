/*
 * Options for InAppBrowser.show; null optional fields keep the Custom Tab defaults.
 */
package com.galvivo.platformhelper

data class InAppBrowserData constructor(
    var url: String,
    var autoRedirectToExternalBrowser: Boolean = false,
    var navigationColor: String? = null,
    var urlBarHiding: Boolean? = null,
    var shareState: Boolean? = null,
)
