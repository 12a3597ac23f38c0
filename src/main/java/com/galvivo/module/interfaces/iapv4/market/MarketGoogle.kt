package com.galvivo.module.interfaces.iapv4.market

import android.content.Context
import com.galvivo.module.HiveModule

/** The Google Play market module. */
interface MarketGoogle : HiveModule {
    /** The Play Billing library's version. */
    fun getGoogleBillingVersion(context: Context): String
}
