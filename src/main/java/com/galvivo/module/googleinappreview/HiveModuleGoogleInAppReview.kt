/*
 * Google in-app review module plus the androidx.startup initializer that registers it with
 * HiveModuleManager. A review takes two Play tasks: requestReviewFlow obtains the review info,
 * then launchReviewFlow shows the card with it. Both outcomes are only logged; nothing reports
 * back to the caller.
 */
package com.galvivo.module.googleinappreview

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.promotion.GoogleInAppReview

/** Hive Google In-App Review Module: Google Play's review card over the game. */
@Keep
class HiveModuleGoogleInAppReview : GoogleInAppReview {
    override fun launchReviewFlow(activity: Activity) {
        val reviewManager = ReviewManagerFactory.create(activity)
        // The card is launched only if the request succeeded; a failed request is logged as a
        // warning with its exception.
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // Completion only logs; whether the player actually reviewed is not reported.
                reviewManager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                    LoggerImpl.d("[GoogleInAppReview] review flow finished")
                }
            } else {
                LoggerImpl.w("[GoogleInAppReview] requestReviewFlow failed: ${request.exception}")
            }
        }
    }

    /**
     * Reports no versions.
     */
    override fun getVersionInfo(): Map<String, String> = emptyMap()
}

/** Registers the Google in-app review module at app start (the manifest's androidx.startup entry). */
class GoogleInAppReviewInitializer : Initializer<GoogleInAppReviewInitializer> {
    override fun create(context: Context): GoogleInAppReviewInitializer {
        // Registers under the GoogleInAppReview interface name, which getHiveModuleName derives.
        HiveModuleManager.discover(HiveModuleGoogleInAppReview())
        return this
    }

    /**
     * Makes androidx.startup run the core and base initializers before this one.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
