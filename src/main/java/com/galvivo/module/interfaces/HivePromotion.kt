package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule

/** The promotion module. */
interface HivePromotion : HiveModule {
    /** Fetches what the promotion screens will show, for the given account generation ("v1", "v4"). */
    fun requestDownloadInfo(authVersion: String)
}
