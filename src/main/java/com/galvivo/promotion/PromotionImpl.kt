/*
 * Each public call checks setup first. It then asks PromotionNetwork for content and hands the
 * answer to a view, a dialog, an activity or the game's listener, with every promotion-view
 * outcome logged and passed on through callback. Shared state prevents a second display while one
 * is pending. mPromotionDialog is cleared when the promotion dialog closes, and the offerwall and
 * review flags are reset here when their request fails or finds nothing. offerwallState is learned
 * from offerwall and pre-download answers. A page's file chooser is kept as a single pending
 * callback between PromotionWebChromeClient and onActivityResult. PromotionInitializer registers
 * this object and the engagement module at app start.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.startup.Initializer
import com.bumptech.glide.Glide
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.Promotion.PromotionWebviewType
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.HiveInitializer
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.promotion.PromotionNetwork.putPromotionBasePostData
import com.galvivo.promotion.ui.PromotionCustomViewBanner
import com.galvivo.promotion.ui.PromotionCustomViewFullscreen
import com.galvivo.promotion.ui.PromotionReviewDialog
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.protocol.promotionv2.PromotionV2
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.userengagement.UserEngagementImpl
import org.json.JSONObject
import com.galvivo.promotion.ui.model.Review as ReviewModel

/**
 * The promotion module: fetches the server's promotion pages (init) and shows them (PromotionDialog,
 * the news board, custom contents, the offerwall), the review and exit dialogs, and answers the
 * game's info requests. Every call needs the SDK set up (AuthV4.setup or Auth.initialize).
 */
object PromotionImpl : HivePromotion {
    /**
     * Non-null while a promotion dialog from showDialog is open; showPromotion refuses to start
     * another until it is cleared.
     */
    var mPromotionDialog: PromotionDialog? = null
    /**
     * Written by PromotionDialog.show and cleared by its dismiss.
     */
    var mPromotionDialogListener: PromotionDialog.PromotionDialogListener? = null
    var mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener? = null
    /**
     * Set before the offerwall request, so a second call made during the request is refused.
     */
    var mShowingOfferwall = false
    /**
     * Set before the review request, so a second call made during the request is refused.
     */
    var mShowingReview = false

    /** The install's deferred deep link, sent once with cpi. */
    var deferredDeeplinkInfo: String? = null

    /**
     * Stays UNKNOWN until showOfferwall or updatePromotionData gets a successful answer.
     */
    private var offerwallState = Promotion.OfferwallState.UNKNOWN
    private const val REQUEST_FILE_CHOOSER = 0x6A1
    /**
     * At most one chooser is pending. It is answered by onActivityResult, or by a failed launch,
     * and then cleared.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Either setup path is enough.
     */
    private val notSetUp get() = !AuthV4Impl.isSetup && !AuthImpl.isInitialize

    private fun notSetUpResult() = ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, "Promotion needs AuthV4.setup (or Auth.initialize) first.")

    /**
     * A transport failure maps to -5 (network error). A server answer that reports an error maps
     * to -8 and carries the server's code and message.
     */
    private fun failure(result: PromotionV2.PromotionV2Response) =
        if (result.result.isFailure) ResultAPI(-5, ResultAPI.Code.PromotionNetworkError, result.result.toString())
        else ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, "${result.resultCode} ${result.resultMessage}")

    private fun invalidParameter(message: String) = ResultAPI(-1, ResultAPI.Code.PromotionInvalidParameter, message)

    /**
     * Every result is logged, even when no listener is given.
     */
    private fun callback(apiName: String, listener: Promotion.PromotionViewListener?, result: ResultAPI, type: PromotionViewResultType) {
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener?.onPromotionView(result, type)
    }

    override fun processUri(uri: String): Boolean = UserEngagementImpl.processUri(uri)

    /**
     * The checks run in order: setup, a dialog already showing, then the news branch. For news, a
     * non-forced call is skipped while any unexpired don't-show-again pid exists for that type.
     * The board's force button stores pid 0, so one tap silences the board for a day; a forced
     * call ignores this.
     */
    override fun showPromotion(promotionType: Promotion.PromotionViewType, isForced: Boolean, deeplink: JSONObject?, listener: Promotion.PromotionViewListener?) {
        val apiName = "showPromotion"
        if (notSetUp) return callback(apiName, listener, notSetUpResult(), PromotionViewResultType.CLOSED)
        if (mPromotionDialog != null) return callback(apiName, listener, ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, "A promotion is on screen."), PromotionViewResultType.CLOSED)
        if (promotionType == Promotion.PromotionViewType.NEWS) {
            // The player chose "don't show again" on the board today.
            if (!isForced && PromotionDialog.getDontShowAgainPidListFromType(promotionType.value).length() > 0) {
                return callback(apiName, listener, ResultAPI(ResultAPI.Code.Success, "Not shown again today."), PromotionViewResultType.CLOSED)
            }
            NewsV2Activity.forceListener = object : NewsV2Activity.ForceListener {
                override fun onClickedForceButton(type: String) = PromotionDialog.dontShowAgain(type, 0)
            }
            // The news board is its own activity, so mPromotionDialog is not set and the
            // already-showing check does not cover it.
            return NewsV2Activity.start(HiveActivity.recentActivity, NewsV2Activity.Data("", isForced, promotionType.value), null, listener)
        }
        // The legacy banner is today's banner.
        val webviewType = if (promotionType == Promotion.PromotionViewType.NOTICE) PromotionWebviewType.NOTICE else PromotionWebviewType.BANNER
        // There are three outcomes: a failure, an empty list that is a success with nothing shown,
        // or the dialog.
        PromotionNetwork.init(null, webviewType, isForced, argDeeplinkJsonObj = deeplink) { result, _, webViewInfoList ->
            when {
                result.response.isFailure -> callback(apiName, listener, failure(result.response), PromotionViewResultType.CLOSED)
                webViewInfoList.isEmpty() -> callback(apiName, listener, ResultAPI(ResultAPI.Code.Success, "Nothing to show."), PromotionViewResultType.CLOSED)
                else -> showDialog(apiName, webViewInfoList, isForced, listener)
            }
        }
    }

    /**
     * Converts the network descriptions to view descriptions and maps the dialog's events to
     * result types. Both close forms clear mPromotionDialog, so the next showPromotion can run;
     * the close link's url is not passed on.
     */
    private fun showDialog(apiName: String, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>, isForced: Boolean, listener: Promotion.PromotionViewListener?) {
        val dialogListener = object : PromotionDialog.PromotionDialogListener {
            override fun needDialogClosed(result: ResultAPI) {
                mPromotionDialog = null
                callback(apiName, listener, result, PromotionViewResultType.CLOSED)
            }

            override fun needDialogClosed(result: ResultAPI, scheme: String) = needDialogClosed(result)
            override fun onDialogShow() = callback(apiName, listener, ResultAPI(), PromotionViewResultType.OPENED)
            override fun onPlaybackStart(result: ResultAPI) = callback(apiName, listener, result, PromotionViewResultType.START_PLAYBACK)
            override fun onPlaybackFinish(result: ResultAPI) = callback(apiName, listener, result, PromotionViewResultType.FINISH_PLAYBACK)
        }
        // The field is assigned only after show() returns, because also runs show first.
        mPromotionDialog = PromotionDialog.Builder(HiveActivity.recentActivity, convertWebViewInfoList(webViewInfoList), dialogListener)
            .setForced(isForced)
            .setSchemeEventFunc(SchemeEventFunc)
            .setGeneratePostDataFunc(GeneratePostDataFunc)
            .setPromotionWebChromeClient(PromotionWebChromeClient())
            .build().also { it.show() }
    }

    /**
     * Always forced, and without the don't-show-again check that showPromotion makes for news.
     */
    override fun showNews(menu: String, giftPidList: ArrayList<Int>?, listener: Promotion.PromotionViewListener?) {
        if (notSetUp) return callback("showNews", listener, notSetUpResult(), PromotionViewResultType.CLOSED)
        NewsV2Activity.start(HiveActivity.recentActivity, NewsV2Activity.Data(menu, true, PromotionWebviewType.NEWS.value), giftPidList, listener)
    }

    /**
     * Shared by showCustomContents and getViewInfo, so both ask the server for the same type.
     */
    private fun webviewType(type: Promotion.PromotionCustomType) = when (type) {
        Promotion.PromotionCustomType.VIEW -> PromotionWebviewType.CUSTOM_VIEW
        Promotion.PromotionCustomType.BOARD -> PromotionWebviewType.CUSTOM_BOARD
        Promotion.PromotionCustomType.SPOT -> PromotionWebviewType.SPOT
        Promotion.PromotionCustomType.DIRECT -> PromotionWebviewType.DIRECT
    }

    /**
     * The content opens in a window of its own (a full-screen dialog), or, on the game window,
     * as a view laid over the game's screen.
     */
    override fun showCustomContents(promotionCustomType: Promotion.PromotionCustomType, contentsKey: String, isOwnWindow: Boolean, listener: Promotion.PromotionViewListener?) {
        // The api name only labels the logs and tells which of the two entry points was used.
        val apiName = if (isOwnWindow) "showCustomContents" else "showCustomContentsOnGameWindow"
        if (notSetUp) return callback(apiName, listener, notSetUpResult(), PromotionViewResultType.CLOSED)
        if (contentsKey.isBlank()) return callback(apiName, listener, invalidParameter("contentsKey is empty."), PromotionViewResultType.CLOSED)
        val webviewType = webviewType(promotionCustomType)
        // Requested as forced. Only the first description returned is used.
        PromotionNetwork.init(contentsKey, webviewType, true) { result, _, webViewInfoList ->
            val info = webViewInfoList.firstOrNull()?.let { convertWebViewInfoList(arrayListOf(it)).first() }
            // A network or server failure maps through failure. A successful answer with no
            // content is reported as an invalid contentsKey.
            if (result.response.isFailure || info == null) {
                return@init callback(apiName, listener, if (result.response.isFailure) failure(result.response) else invalidParameter("No content for $contentsKey."), PromotionViewResultType.CLOSED)
            }
            // The open time is recorded for the badge request as soon as content exists, before
            // anything appears on screen.
            PromotionBadgeManager.contentsRequested(contentsKey, webviewType.value)
            val activity = HiveActivity.recentActivity
            // SPOT content uses the banner view; every other type uses the full-screen view.
            val view = if (promotionCustomType == Promotion.PromotionCustomType.SPOT) PromotionCustomViewBanner(activity, info.url) else PromotionCustomViewFullscreen(activity, info.url)
            view.mWebViewInfo = info
            view.mPostdata = generatePromotionViewPostData(info, "on")
            val close: () -> Unit
            if (isOwnWindow) {
                // In its own window the dialog stays cancelable. A back press cancels it and
                // reports CLOSED, while closed() dismisses without a cancel, so CLOSED is reported
                // once either way.
                val dialog = android.app.Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen).apply { setContentView(view) }
                dialog.setOnCancelListener { callback(apiName, listener, ResultAPI(), PromotionViewResultType.CLOSED) }
                close = { dialog.dismiss() }
                dialog.show()
            } else {
                // On the game window the view fills the decor view over the game and is removed to
                // close.
                val gameWindow = activity.window.decorView as ViewGroup
                gameWindow.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                close = { gameWindow.removeView(view) }
            }
            val closed = {
                close()
                callback(apiName, listener, ResultAPI(), PromotionViewResultType.CLOSED)
            }
            // The page's own close link closes it, as it closes a promotion dialog's page.
            view.schemeEventFunc = { scheme ->
                if (scheme.scheme == "interwork" && scheme.host == "promotion" && scheme.path == "/close") true.also { closed() } else SchemeEventFunc(scheme)
            }
            // The close button behaves like the close link. The force button only records
            // don't-show-again and does not close.
            view.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                override fun onClose() = closed()

                override fun onForce(type: String, pid: Int) = PromotionDialog.dontShowAgain(type, pid)
            })
            view.show()
            // OPENED is reported after the view is shown, synchronously inside the network
            // callback.
            callback(apiName, listener, ResultAPI(), PromotionViewResultType.OPENED)
        }
    }

    override fun getOfferwallState(): Promotion.OfferwallState = offerwallState

    /**
     * The state is updated only on a successful answer: an empty list means DISABLED and a success
     * with "off", and any content means ENABLED. With content, the flag stays set while the UI
     * activity runs the offerwall closure.
     */
    override fun showOfferwall(listener: Promotion.PromotionViewListener?) {
        val apiName = "showOfferwall"
        if (notSetUp) return callback(apiName, listener, notSetUpResult(), PromotionViewResultType.CLOSED)
        if (mShowingOfferwall) return callback(apiName, listener, ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, "The offerwall is on screen."), PromotionViewResultType.CLOSED)
        mShowingOfferwall = true
        PromotionNetwork.init(null, PromotionWebviewType.OFFERWALL, true) { result, _, webViewInfoList ->
            if (!result.response.isFailure) offerwallState = if (webViewInfoList.isEmpty()) Promotion.OfferwallState.DISABLED else Promotion.OfferwallState.ENABLED
            if (result.response.isFailure || webViewInfoList.isEmpty()) {
                mShowingOfferwall = false
                return@init callback(apiName, listener, if (result.response.isFailure) failure(result.response) else ResultAPI(ResultAPI.Code.Success, "The offerwall is off."), PromotionViewResultType.CLOSED)
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, PromotionImplShowOfferwallClosure1x1(webViewInfoList, apiName, listener))
        }
    }

    /**
     * There is no listener, so a missing setup is only logged.
     */
    override fun showNativeReview() {
        if (notSetUp) return LoggerImpl.w(Promotion.TAG, "showNativeReview: not set up")
        PromotionNetwork.review(PromotionImplShowNativeReviewClosure)
    }

    /**
     * A failure resets the flag and reports. A custom review answer shows PromotionReviewDialog;
     * any other answer runs the legacy review in the UI activity.
     */
    override fun showReview(listener: Promotion.PromotionViewListener?) {
        val apiName = "showReview"
        if (notSetUp) return callback(apiName, listener, notSetUpResult(), PromotionViewResultType.CLOSED)
        if (mShowingReview) return callback(apiName, listener, ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, "The review is on screen."), PromotionViewResultType.CLOSED)
        mShowingReview = true
        PromotionNetwork.review { review ->
            val response = review.response
            val customReview = response.customReview
            when {
                response.isFailure -> {
                    mShowingReview = false
                    callback(apiName, listener, failure(response), PromotionViewResultType.CLOSED)
                }
                customReview != null -> PromotionReviewDialog(
                    HiveActivity.recentActivity,
                    reviewModel(review),
                    PromotionImplShowHiveCustomReviewClosure1x1(listener, review, customReview, customReview),
                    customReview.customButtonLabel
                ).show()
                else -> HiveUiActivity.launch(HiveActivity.recentActivity, PromotionImplShowHiveLegacyReviewClosure(review, apiName, listener))
            }
        }
    }

    /** The review dialog's texts and market page, from the server's answer. */
    internal fun reviewModel(review: Review) = review.response.let {
        // Maps the answer's labels and market url into the dialog's model in constructor order:
        // title, message, ok, no, next, url.
        ReviewModel(it.labelTitle, it.labelMsg, it.labelOk, it.labelNo, it.labelNext, it.url)
    }

    /** The review dialog without a listener (the native review's fallback). */
    fun internalShowReview(review: Review) {
        // Sets the same flag as showReview, so a showReview call during this dialog is refused.
        mShowingReview = true
        HiveUiActivity.launch(HiveActivity.recentActivity, PromotionImplShowHiveLegacyReviewClosure(review, "showNativeReview", null))
    }

    /** Tells the server which answer the player gave to the review dialog. */
    fun logReview(key: String) = PromotionNetwork.reviewClick(key) { }

    /**
     * The exit dialog: exit (NEED_TO_EXIT, the game closes itself), cancel (CLOSED) or the
     * "more games" page (opened outside, then CLOSED). Each choice is logged.
     */
    override fun showExit(listener: Promotion.PromotionViewListener?) {
        // OPENED is reported as soon as the dialog is shown, before any choice. The dialog cannot
        // be cancelled, so one of its buttons ends it. The more-games button exists only when the
        // answer has a non-blank url.
        val apiName = "showExit"
        if (notSetUp) return callback(apiName, listener, notSetUpResult(), PromotionViewResultType.CLOSED)
        PromotionNetwork.moreGames { moreGames ->
            val response = moreGames.response
            if (response.isFailure) return@moreGames callback(apiName, listener, failure(response), PromotionViewResultType.CLOSED)
            val activity = HiveActivity.recentActivity
            fun choose(button: String, type: PromotionViewResultType) {
                PromotionNetwork.moreGamesClick(button) { }
                callback(apiName, listener, ResultAPI(), type)
            }
            AlertDialog.Builder(activity)
                .setTitle(response.labelTitle)
                .setMessage(response.labelMsg)
                .setCancelable(false)
                .setPositiveButton(response.labelExit) { _, _ -> choose("exit", PromotionViewResultType.NEED_TO_EXIT) }
                .setNegativeButton(response.labelCancel) { _, _ -> choose("cancel", PromotionViewResultType.CLOSED) }
                .apply {
                    if (response.url.isNotBlank()) setNeutralButton(response.labelMoreGames) { _, _ ->
                        activity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(response.url)))
                        choose("more_games", PromotionViewResultType.CLOSED)
                    }
                }
                .show()
            callback(apiName, listener, ResultAPI(), PromotionViewResultType.OPENED)
        }
    }

    /**
     * Each description becomes its url paired with a post body built as forced ("on"). A
     * successful answer with no content gives an empty list, not an error.
     */
    override fun getViewInfo(promotionCustomType: Promotion.PromotionCustomType, contentsKey: String, listener: Promotion.PromotionViewInfoListener?) {
        if (notSetUp) return run { listener?.onReceiveInfo(notSetUpResult(), null) }
        if (contentsKey.isBlank()) return run { listener?.onReceiveInfo(invalidParameter("contentsKey is empty."), null) }
        PromotionNetwork.init(contentsKey, webviewType(promotionCustomType), true) { result, _, webViewInfoList ->
            if (result.response.isFailure) return@init listener?.onReceiveInfo(failure(result.response), null) ?: Unit
            val viewInfo = ArrayList(convertWebViewInfoList(webViewInfoList).map { Promotion.PromotionViewInfo(it.url, generatePromotionViewPostData(it, "on")) })
            listener?.onReceiveInfo(ResultAPI(), viewInfo)
        }
    }

    /**
     * Entries that are not objects, or whose target matches no PromotionBadgeTarget value, are
     * skipped. For example, a target string matching no enum value drops that entry, and the rest
     * are still returned.
     */
    override fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?) {
        if (notSetUp) return run { listener?.onReceiveInfo(notSetUpResult(), null) }
        PromotionNetwork.badge { badge ->
            if (badge.response.isFailure) return@badge listener?.onReceiveInfo(failure(badge.response), null) ?: Unit
            val badges = ArrayList<Promotion.PromotionBadge>()
            val array = badge.response.badgeList
            for (i in 0 until array.length()) {
                val json = array.optJSONObject(i) ?: continue
                val target = Promotion.PromotionBadgeTarget.values().find { it.value == json.optString("target") } ?: continue
                badges.add(Promotion.PromotionBadge(target, json.optString("content_key"), json.optString("type_badge")))
            }
            listener?.onReceiveInfo(ResultAPI(), badges)
        }
    }

    override fun getBannerInfo(campaignType: Promotion.PromotionCampaignType, bannerType: Promotion.PromotionBannerType, listener: Promotion.PromotionBannerInfoListener?) {
        if (notSetUp) return run { listener?.onReceiveInfo(notSetUpResult(), null) }
        PromotionNetwork.banner(campaignType.value, bannerType.value) { result, bannerList ->
            if (result.response.isFailure) listener?.onReceiveInfo(failure(result.response), null)
            else listener?.onReceiveInfo(ResultAPI(), bannerList)
        }
    }

    /**
     * Looks up each enum by its string. If either is unknown, the listener gets an
     * invalid-parameter result and no request is made.
     */
    override fun getBannerInfoString(campaignType: String, bannerType: String, listener: Promotion.PromotionBannerInfoListener?) {
        val campaign = Promotion.PromotionCampaignType[campaignType]
        val banner = Promotion.PromotionBannerType[bannerType]
        if (campaign == null || banner == null) return run { listener?.onReceiveInfo(invalidParameter("Unknown campaign or banner type: $campaignType, $bannerType"), null) }
        getBannerInfo(campaign, banner, listener)
    }

    /**
     * A successful answer without data is reported as a -8 server response error.
     */
    override fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?) {
        if (notSetUp) return run { listener?.onAppInvitationData(notSetUpResult(), null) }
        PromotionNetwork.uaUser { result, data ->
            when {
                result.response.isFailure -> listener?.onAppInvitationData(failure(result.response), null)
                data == null -> listener?.onAppInvitationData(ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, "No invitation data."), null)
                else -> listener?.onAppInvitationData(ResultAPI(), data)
            }
        }
    }

    override fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener?) {
        if (notSetUp) return run { listener?.onAppInvitationSenderInfo(notSetUpResult(), null) }
        PromotionNetwork.uaSenderInfo { result, senderInfo ->
            if (result.response.isFailure) listener?.onAppInvitationSenderInfo(failure(result.response), null)
            else listener?.onAppInvitationSenderInfo(ResultAPI(), senderInfo)
        }
    }

    /**
     * A blank link is refused. Once shown, the listener hears success however the share dialog is
     * dismissed.
     */
    override fun showUAShare(inviteMessage: String, inviteLink: String, isIdentifier: Boolean, listener: Promotion.PromotionShareListener?) {
        if (notSetUp) return run { listener?.onPromotionShare(notSetUpResult()) }
        if (inviteLink.isBlank()) return run { listener?.onPromotionShare(invalidParameter("inviteLink is empty.")) }
        PromotionUAShareDialog(HiveActivity.recentActivity, inviteMessage, inviteLink, isIdentifier).apply {
            setOnDismissListener { listener?.onPromotionShare(ResultAPI()) }
        }.show()
    }

    override fun setAdditionalInfo(additionalInfo: String) {
        // Only stored on PromotionNetwork here; nothing is sent by this call.
        PromotionNetwork.additionalInfo = additionalInfo
    }

    override fun setEngagementReady(isReady: Boolean): ResultAPI = UserEngagementImpl.setEngagementReady(isReady)

    override fun setEngagementListener(listener: Promotion.EngagementListener?) = UserEngagementImpl.setEngagementListener(listener)

    /**
     * Fetches every page the promotion would show and keeps the banner images in Glide's disk
     * cache (an image banner shows only a cached image); the offerwall's state follows.
     */
    override fun updatePromotionData() {
        // Run as a non-forced pre-download of every type. A failed answer is dropped and leaves
        // offerwallState unchanged. Otherwise the state is ENABLED when any page is of the
        // offerwall type, and each non-blank image url of the three banner sizes is preloaded.
        if (notSetUp) return LoggerImpl.w(Promotion.TAG, "updatePromotionData: not set up")
        PromotionNetwork.init(null, PromotionWebviewType.ALL, false, forPreDownload = true) { result, _, webViewInfoList ->
            if (result.response.isFailure) return@init
            offerwallState = if (webViewInfoList.any { it.typeWebView == PromotionWebviewType.OFFERWALL.value }) Promotion.OfferwallState.ENABLED else Promotion.OfferwallState.DISABLED
            convertWebViewInfoList(webViewInfoList).forEach { info ->
                listOfNotNull(info.bannerDetail?.imageUrl, info.bannerDetail?.portImageUrl, info.bannerDetail?.landImageUrl)
                    .filter { it.isNotBlank() }
                    .forEach { Glide.with(HiveActivity.recentActivity).load(it).preload() }
            }
        }
    }

    /** Tells the server of the install (cpi) for the account generation ("v1", "v4"). */
    override fun requestDownloadInfo(authVersion: String) =
        PromotionNetwork.cpi(authVersion, HiveLifecycle.account, ConfigurationImpl.isAgreementDetermineBaseAccount) { cpi ->
            if (cpi.response.isFailure) LoggerImpl.w(Promotion.TAG, "cpi: ${cpi.response.resultMessage}")
        }

    /** Links from promotion pages: openurl?url= opens outside; engagement links go to the game. */
    fun processPromotionScheme(scheme: Scheme): Boolean {
        if (scheme.scheme == "http" || scheme.scheme == "https") return false
        if (scheme.scheme == "interwork" && scheme.host == "openurl") {
            scheme.parameter["url"]?.let { HiveActivity.recentActivity.startActivityCatching(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
            return true
        }
        // Any other link is handed to user engagement, and its answer says whether the link was
        // consumed.
        return UserEngagementImpl.processUri(scheme.url)
    }

    /** The page's POST body: the base user and game blocks, and which page it is. */
    fun generatePromotionViewPostData(webViewInfo: PromotionView.WebViewInfo, forced: String): String =
        JSONObject().putPromotionBasePostData().put(
            "promotion", JSONObject()
                .put("pid", webViewInfo.pid)
                .put("content_key", webViewInfo.contentKey)
                .put("type_webview", webViewInfo.typeWebView)
                .put("forced", forced)
        ).toString()

    /**
     * Each view description is rebuilt from the network description's originJson.
     */
    internal fun convertWebViewInfoList(webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> =
        ArrayList(webViewInfoList.map { PromotionView.WebViewInfo(it.originJson) })

    /** A file picker the page asks for ends here (the offerwall's activity forwards it). */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than the file chooser's are ignored. The pending callback gets the
        // parsed result once and is then cleared.
        if (requestCode != REQUEST_FILE_CHOOSER) return
        fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        fileChooserCallback = null
    }

    /** Lets a promotion page pick a file (through the activity showing it). */
    class PromotionWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            // Returning false when there is no activity context or no chooser parameters leaves
            // the callback unused.
            val activity = webView?.context as? Activity ?: return false
            val intent = fileChooserParams?.createIntent() ?: return false
            // A chooser still pending gets null first, so every callback the WebView hands over is
            // answered.
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = filePathCallback
            // If the activity cannot be launched, the callback gets null at once and is cleared.
            activity.startActivityForResultCatching(intent, REQUEST_FILE_CHOOSER) {
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }
            return true
        }
    }

    override fun getVersionInfo(): Map<String, String> = emptyMap()
}

/** Registers the promotion and user engagement modules at app start (the manifest's androidx.startup entry). */
class PromotionInitializer : Initializer<PromotionInitializer> {
    override fun create(context: Context): PromotionInitializer {
        // Registers both modules, so each one is known before any game call reaches it.
        HiveModuleManager.discover(PromotionImpl)
        HiveModuleManager.discover(UserEngagementImpl)
        return this
    }

    /**
     * The core and base initializers must run first.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
