package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import android.net.Uri
import com.galvivo.module.HiveModule

/** The Facebook module (sign-in and sharing); none is in this tree. */
interface ProviderFacebook : HiveModule {
    /** Shares [link] with [message] through Facebook's share dialog. */
    fun shareDialog(activity: Activity, link: Uri, message: String)
}
