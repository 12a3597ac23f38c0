package com.galvivo.module.interfaces.promotion

import android.app.Activity
import com.galvivo.module.HiveModule

/** The module that asks for a review with Google Play's in-app review. */
interface GoogleInAppReview : HiveModule {
    fun launchReviewFlow(activity: Activity)
}
