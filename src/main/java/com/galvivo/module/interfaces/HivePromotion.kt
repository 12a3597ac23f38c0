/*
 * The promotion module's contract; com.galvivo.Promotion forwards each public call to the
 * registered implementation. Most calls answer through a nullable listener, while
 * getOfferwallState, processUri and setEngagementReady return their result directly.
 */
package com.galvivo.module.interfaces

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import org.json.JSONObject

/** The promotion module: com.galvivo.Promotion forwards each call here. */
interface HivePromotion : HiveModule {
    /** Fetches what the promotion screens will show, for the given account generation ("v1", "v4"). */
    fun requestDownloadInfo(authVersion: String)

    fun processUri(uri: String): Boolean

    /**
     * deeplink may be null; isForced and the view type are passed through unchanged to the
     * implementation.
     */
    fun showPromotion(promotionType: Promotion.PromotionViewType, isForced: Boolean, deeplink: JSONObject?, listener: Promotion.PromotionViewListener?)

    /**
     * giftPidList is nullable, and the listener may be null as well.
     */
    fun showNews(menu: String, giftPidList: ArrayList<Int>?, listener: Promotion.PromotionViewListener?)

    fun showCustomContents(promotionCustomType: Promotion.PromotionCustomType, contentsKey: String, isOwnWindow: Boolean, listener: Promotion.PromotionViewListener?)

    fun getOfferwallState(): Promotion.OfferwallState

    fun showOfferwall(listener: Promotion.PromotionViewListener?)

    fun showNativeReview()

    fun showReview(listener: Promotion.PromotionViewListener?)

    fun showExit(listener: Promotion.PromotionViewListener?)

    fun getViewInfo(promotionCustomType: Promotion.PromotionCustomType, contentsKey: String, listener: Promotion.PromotionViewInfoListener?)

    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?)

    fun getBannerInfo(campaignType: Promotion.PromotionCampaignType, bannerType: Promotion.PromotionBannerType, listener: Promotion.PromotionBannerInfoListener?)

    /**
     * Takes the campaign and banner types as strings, where getBannerInfo takes the enums.
     */
    fun getBannerInfoString(campaignType: String, bannerType: String, listener: Promotion.PromotionBannerInfoListener?)

    fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?)

    fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener?)

    fun showUAShare(inviteMessage: String, inviteLink: String, isIdentifier: Boolean, listener: Promotion.PromotionShareListener?)

    fun setAdditionalInfo(additionalInfo: String)

    /**
     * Answers synchronously with a ResultAPI, unlike the listener-based calls.
     */
    fun setEngagementReady(isReady: Boolean): ResultAPI

    fun setEngagementListener(listener: Promotion.EngagementListener?)

    fun updatePromotionData()
}
