package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.social.HiveGraph
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject

object AuthV4Impl: HiveAuthV4 {
    /**
     * Shared flags of the singleton. showAdultConfirm refuses to start while isInProgressSign is
     * set, and showTerms refuses while isInProgressTerms is set.
     */
    internal var isInProgressSign = false
    internal var isInProgressTerms = false
    internal var isSetup = false
    private var playerInfo: PlayerInfo? = null
    /**
     * Setup and argument failures are posted through this handler, so those listeners are always
     * called later on the main thread, never inside the API call.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * Builds the profile post data once before launch; the screen gets it as a string along with
     * the target player id.
     */
    internal fun internalShowProfile(fApiName: String, activity: Activity, playerInfo: PlayerInfo, targetPlayerId: Long, listener: AuthV4ShowProfileListener) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val hiveProviderInfo = playerInfo.providerInfoData[ProviderType.HIVE]
        val hiveUserId = hiveProviderInfo?.providerUserId
        val userToken = AuthV4ProviderHive.userToken

        val jsonPostData = JSONObject()
        try {
            jsonPostData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.put(HiveKeys.KEY_did, did)
            jsonPostData.put(HiveKeys.KEY_sdk_version, "4.24.2.0")
            jsonPostData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            jsonPostData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            jsonPostData.put(HiveKeys.KEY_os, Platform.getPlatform())
            jsonPostData.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
            jsonPostData.put(HiveKeys.KEY_country, Android.getCountry())
            jsonPostData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            jsonPostData.put(HiveKeys.KEY_player_id, playerInfo.playerId)
            jsonPostData.put(HiveKeys.KEY_authorization, playerInfo.playerToken)
            jsonPostData.put(HiveKeys.KEY_user_id, hiveUserId)
            jsonPostData.put(HiveKeys.KEY_session_key, userToken)
            jsonPostData.put(HiveKeys.KEY_is_ingame, "Y")
            jsonPostData.put(HiveKeys.KEY_is_gpg_emulator, Android.isGPGEmulator())
        } catch (e: Exception) {
            val msg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, msg)
            val result = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, msg)
            // On a JSON failure the error goes to the listener on the main thread, and no profile
            // screen is opened.
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                listener.onAuthV4ShowProfile(result)
            })
            return
        }
        val postData = jsonPostData.toString()

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(activity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val profile = Profile(targetPlayerId, postData, playerInfo)
                profile.closeListener = object: Profile.CloseListener {
                    override fun onClose(result: ResultAPI) {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                        listener.onAuthV4ShowProfile(result)
                        // The activity here is the HiveUiActivity passed to onCreateView, not the
                        // caller's activity, so only the profile screen is finished.
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                return profile.show(activity)
            }
        })
    }

    /**
     * A null listener only logs and returns, because there is nothing to report to. Every later
     * failure reaches the listener.
     */
    override fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        // Snapshot of the current player, so one value is used for both the provider check and the
        // session fetch.
        val prevPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowInquiry(result)
            })
            return
        }

        val hiveProviderInfo = prevPlayerInfo?.providerInfoData?.get(ProviderType.HIVE)
        val peppermintSession = AuthV4ProviderHive.membershipSession
        // A player with a HIVE provider but no membership session fetches one first, and the
        // callback continues the flow. Players without a HIVE provider, or who already have a
        // session, open the inquiry directly.
        if (hiveProviderInfo != null && peppermintSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(prevPlayerInfo, InquiryMembershipCallback(methodName, listener))
            return
        }
        internalShowInquiry(methodName, listener)
    }

    internal fun internalShowInquiry(fApiName: String, listener: AuthV4ShowInquiryListener) {
        val peppermintSession = AuthV4ProviderHive.membershipSession
        // Only a null session is skipped; a blank one is still added to the graph's default data.
        if (peppermintSession != null) {
            HiveGraph.addDefaultData("peppermint", peppermintSession)
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val inquiry = Inquiry()
                inquiry.isOnlyInquiry = true
                inquiry.peppermintUrl = Property.INSTANCE.getValue(AuthV4Keys.HIVE_INQUIRY_PEPPERMING_URL)
                inquiry.closeListener = object: Inquiry.CloseListener {
                    override fun onClose(isHiveListFinish: Boolean, errorCode: Int) {
                        var resultAPI: ResultAPI? = null
                        // The mapping is 0 to success, the not-found provision code to
                        // AuthV4UnexpectedError, and any other code to UnexpectedError. The error
                        // results carry errorCode and isHiveListFinish as strings.
                        if (errorCode == 0) {
                            resultAPI = ResultAPI(ResultAPI.STATE_SUCCESS)
                        } else {
                            if (errorCode == ProvisionError.ERROR_INQUIRY_PEPPERMING_NOT_FOUND.code) {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            } else {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            }
                        }
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "close inquiry. ${resultAPI.debugMessage}")

                        listener.onAuthV4ShowInquiry(resultAPI)
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                return inquiry.show(activity)
            }
        })
    }

    /**
     * Same guard order as showInquiry: listener first, then setup, then the session.
     */
    override fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        val prevPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showMyInquiry] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showMyInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowMyInquiry(result)
            })
            return
        }

        val peppermintSession = AuthV4ProviderHive.membershipSession
        // Unlike showInquiry, this screen needs a membership session. Without one and without a
        // HIVE provider, it fails with -9 instead of opening.
        if (peppermintSession.isNullOrBlank()) {
            val hiveProviderInfo = prevPlayerInfo?.providerInfoData?.get(ProviderType.HIVE)
            if (hiveProviderInfo != null) {
                AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(prevPlayerInfo, MyInquiryMembershipCallback(methodName, listener))
            } else {
                mainLooperHandler.post(Runnable {
                    val result = ResultAPI(-9, ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                    listener.onAuthV4ShowMyInquiry(result)
                })
            }
            return
        }

        internalShowMyInquiry(methodName, listener)
    }

    internal fun internalShowMyInquiry(fApiName: String, listener: AuthV4ShowMyInquiryListener) {
        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (peppermintSession != null) {
            HiveGraph.addDefaultData("peppermint", peppermintSession)
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "show my inquiry url: ${Property.INSTANCE.getValue(AuthV4Keys.HIVE_MY_INQUIRY_PEPPERMING_URL)}")
                val rootView = LayoutInflater.from(activity).inflate(R.layout.authv4_modal_content, null, false)
                val titleTextView = rootView.findViewById<TextView>(R.id.content_title)
                val titleCallbackButton = rootView.findViewById<ImageButton>(R.id.content_title_callback)
                val closeButton = rootView.findViewById<ImageButton>(R.id.content_title_close)
                val contentWebView = rootView.findViewById<WebView>(R.id.content_web_view)

                titleTextView.text = "나의 문의"
                titleCallbackButton.setVisibility(View.GONE)
                // Declared as a nullable var so the click handler above its assignment reads
                // whatever lambda is stored when the click happens. With no lambda stored, close
                // just finishes the screen without calling the listener.
                var destroyWebView: ((LoadingDialog) -> Unit)? = null
                closeButton.setOnClickListener(OnClickListener { view: View? ->
                    if (destroyWebView != null) {
                        destroyWebView?.invoke(HIVEWebViewUtil.showLoadingDialog(activity))
                    } else {
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                })


                val loadingDialog = HIVEWebViewUtil.showLoadingDialog(activity)
                // The lambda parameter shadows the outer loadingDialog, so the early return checks
                // only the dialog the close button passes in. While that dialog is showing,
                // nothing is torn down or reported.
                destroyWebView = destroyWebView@{ loadingDialog: LoadingDialog ->
                    if (loadingDialog.isShowing) {
                        return@destroyWebView
                    }

                    HIVEWebViewUtil.destroyWebViewUrl(
                        contentWebView,
                        HIVEWebViewUtil.getMyInquiryClosePredicate(),
                        object: HIVEWebViewUtil.OnDestroyWebViewListener {
                            override fun onDestroy(errCode: Int, isHiveListFinish: Boolean) {
                                // This dismisses the dialog handed over by the close button, not
                                // the one shown during the first load.
                                loadingDialog.dismiss()

                                var resultAPI: ResultAPI? = null
                                if (errCode == 0) {
                                    resultAPI = ResultAPI(ResultAPI.STATE_SUCCESS)
                                } else {
                                    if (errCode == ProvisionError.ERROR_INQUIRY_PEPPERMING_NOT_FOUND.code) {
                                        resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4UnexpectedError,
                                            "isHiveListFinish: $isHiveListFinish, errorCode: $errCode",
                                            errCode.toString(), isHiveListFinish.toString())
                                    } else {
                                        resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.UnexpectedError,
                                            "isHiveListFinish: $isHiveListFinish, errorCode: $errCode",
                                            errCode.toString(), isHiveListFinish.toString())
                                    }
                                }

                                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "close my inquiry. $resultAPI")
                                listener.onAuthV4ShowMyInquiry(resultAPI)
                                activity?.setResult(Activity.RESULT_OK)
                                activity?.finish()
                            }
                        }
                    )
                }

                // The client is installed before loadUrl below, so the first load already reports
                // finish and error through it.
                contentWebView.webViewClient = object: WebViewClient() {
                    // Keeps onPageFinished from dismissing the dialog again once a main-frame
                    // error has already been reported.
                    private var isError = false
                    override fun onPageFinished(view: WebView?, url: String?) {
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "page finished. url: $url")

                        if (!isError && loadingDialog.isShowing) {
                            loadingDialog.dismiss()
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        // Only a failure of the main document closes the screen; errors on images,
                        // scripts and other sub-resources are ignored.
                        if (request?.isForMainFrame == true) {
                            isError = true
                            loadingDialog.dismiss()
                            val resultAPI = ResultAPI(ResultAPI.STATE_ERROR,
                                ResultAPI.Code.AuthV4WebviewError, "receivedError. view: $view, error: $error",
                                error.toString())
                            LoggerImpl.w(AuthV4.TAG, "[showMyInquiry] webview error. $resultAPI")
                            listener.onAuthV4ShowMyInquiry(resultAPI)
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }
                    }
                }
                contentWebView.loadUrl(Property.INSTANCE.getValue(AuthV4Keys.HIVE_MY_INQUIRY_PEPPERMING_URL))

                return rootView
            }
        })
    }
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        val prevPlayerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showChatbotInquiry] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showChatbotInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowChatbotInquiry(result)
            })
            return
        }

        val hiveProviderInfo = prevPlayerInfo?.providerInfoData?.get(ProviderType.HIVE)
        val peppermintSession = AuthV4ProviderHive.membershipSession
        // Same session rule as showInquiry; additionalInfo is carried through the membership
        // callback so it reaches the chatbot screen unchanged.
        if (hiveProviderInfo != null && peppermintSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(prevPlayerInfo, ChatbotMembershipCallback(methodName, additionalInfo, listener))
            return
        }
        internalShowChatbotInquiry(methodName, additionalInfo, listener)
    }

    internal fun internalShowChatbotInquiry(fApiName: String, additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener) {
        val peppermintSession = AuthV4ProviderHive.membershipSession
        if (peppermintSession != null) {
            HiveGraph.addDefaultData("peppermint", peppermintSession)
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val inquiry = Inquiry()
                inquiry.isOnlyChatbot = true
                // Passed through to the chatbot page as given; it is not checked here.
                inquiry.additionalInfo = additionalInfo
                inquiry.peppermintUrl = Property.INSTANCE.getValue(AuthV4Keys.HIVE_CHATBOT_INQUIRY_PEPPERMINT_URL)
                inquiry.closeListener = object: Inquiry.CloseListener {
                    override fun onClose(isHiveListFinish: Boolean, errorCode: Int) {
                        var resultAPI: ResultAPI? = null
                        if (errorCode == 0) {
                            resultAPI = ResultAPI(ResultAPI.STATE_SUCCESS)
                        } else {
                            if (errorCode == ProvisionError.ERROR_INQUIRY_PEPPERMING_NOT_FOUND.code) {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            } else {
                                resultAPI = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.UnexpectedError,
                                    "isHiveListFinish: $isHiveListFinish, errorCode: $errorCode",
                                    errorCode.toString(), isHiveListFinish.toString())
                            }
                        }
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "close chatbot inquiry. ${resultAPI.debugMessage}")

                        listener.onAuthV4ShowChatbotInquiry(resultAPI)
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                return inquiry.show(activity)
            }
        })
    }

    /**
     * Guard order is listener, then setup, then in-progress. None of these opens the terms screen.
     */
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4ShowTerms(result)
            })
            return
        }

        if (isInProgressTerms == true) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] is in progress.")
            // Unlike the setup failure, this result is delivered straight away on the caller's
            // thread, not posted to the main looper.
            listener.onAuthV4ShowTerms(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showTerms] is in progress."))
            return
        }
        // Set before the screen launches, so a second call while terms are open gets -3.
        isInProgressTerms = true

        // A missing review url becomes an empty string, which is still loaded.
        val reviewUrl = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL) ?: ""
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")

        HiveUiActivity.launch(HiveActivity.recentActivity, object : BaseLifecycle() {
            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {
                val rootView = LayoutInflater.from(activity).inflate(R.layout.authv4_modal_content, null, false)
                val contentWebView = rootView.findViewById<WebView>(R.id.content_web_view)
                val selfInactivateUrl = AuthV4Network.makeSelfInactivateUrl()

                contentWebView.webViewClient = object : WebViewClient() {
                    private var _isErrorOccurred = false
                    // Each page start with an empty url schedules this for 1500 ms later, and
                    // nothing cancels it. An error that lands after onPageFinished has run never
                    // changes that result, and a later non-empty start can be overwritten by a
                    // pending run.
                    private var _delayIndicator = {
                        mainLooperHandler.postDelayed({
                            _isErrorOccurred = true
                        }, 1500)
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val uri = request?.url

                        LoggerImpl.d(AuthV4.TAG, "[showTerms] shouldOverrideUrlLoading uri: $uri")

                        if (uri != null) {
                            val host = uri.host ?: ""
                            val query = uri.query ?: ""
                            LoggerImpl.d(AuthV4.TAG, "[showTerms] webviewHost: $host, webviewQuery: $query")

                            // A query containing self_deactivate.do signs the player out first and
                            // finishes the screen only once sign-out reports back. Any other link,
                            // or a null url, finishes the screen at once.
                            if (query.contains("self_deactivate.do") == true) {
                                val signOutListener = object : AuthV4SignOutListener {
                                    override fun onAuthV4SignOut(result: ResultAPI?) {
                                        activity?.finish()
                                    }
                                }
                                HIVEReleaseManager.onSignOut(signOutListener, false)
                            } else {
                                activity?.finish()
                            }
                        } else {
                            activity?.finish()
                        }

                        // Returning false lets the WebView load the tapped url itself, even though
                        // the screen is already finishing.
                        return false
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        if (TextUtils.isEmpty(url) == false) {
                            // A start with a real url clears any earlier error, so each navigation
                            // is judged on its own.
                            _isErrorOccurred = false
                        } else {
                            _delayIndicator()
                        }
                        LoggerImpl.d(AuthV4.TAG, "[showTerms] onPageStarted. view: $view, url: $url")
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        LoggerImpl.d(AuthV4.TAG, "[showTerms] onPageFinished. view: $view, url: $url")
                        val titleTextView = rootView.findViewById<TextView>(R.id.content_title)

                        // Success needs all three: no error flag, a non-empty page title, and a
                        // url that does not contain the self-inactivate url. A null url makes the
                        // last test null rather than false, so it counts as a failure. This runs
                        // on every page finish, so the listener can hear once per loaded page, and
                        // a success leaves the screen open.
                        if (!_isErrorOccurred && view?.title.isNullOrEmpty() == false && url?.contains(selfInactivateUrl) == false) {
                            val message = "Terms loading success. webview title: ${view?.title}, url: $url"
                            LoggerImpl.i(AuthV4.TAG, message)
                            var result = ResultAPI(ResultAPI.STATE_SUCCESS, message)
                            listener.onAuthV4ShowTerms(result)
                            titleTextView?.setText("약관 및 정책")
                        } else {
                            val errorMessage = "Failed to load terms. isErrorOccurred: $_isErrorOccurred, webview title: ${view?.title}, url: $url"
                            LoggerImpl.e(AuthV4.TAG, errorMessage)
                            val result = ResultAPI(ResultAPI.STATE_ERROR, ResultAPI.Code.AuthV4WebviewError, errorMessage)
                            LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                            listener.onAuthV4ShowTerms(result)
                            activity?.setResult(Activity.RESULT_OK)
                            activity?.finish()
                        }
                    }
                }
                contentWebView?.loadUrl(reviewUrl)
                return rootView
            }
        })
    }

    /**
     * Guard order is listener, then setup, then sign in progress, then a signed-in player. Only
     * when all pass is the adult confirm screen shown.
     */
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        if(listener == null) {
            LoggerImpl.e(AuthV4.TAG,"[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }
        if (AuthV4Impl.isSetup==false) {
            LoggerImpl.w(AuthV4.TAG, "[showAdultConfirm] need setup first")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showAdultConfirm] need setup first")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4AdultConfirm(result)
            })
            return
        }
        // The -3 result comes after the setup check, so the setup error takes priority when both
        // apply.
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Sign is already in progress.")
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[selectConflict] Sign is already in progress.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4AdultConfirm(result)
            })
            return
        }
        // Local snapshot captured by the sign-in call below, so a change to the stored player
        // during the confirm screen does not affect it.
        val playerInfo = AuthV4Impl.playerInfo
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[selectConflict] Need sign in first.")
            val result = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[selectConflict] Need sign in first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4AdultConfirm(result)
            })
            return
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
            putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object: BaseLifecycle() {

            override fun onCreateView(activity: HiveUiActivity?, resultListener: OnActivityResultListener?): View? {

                val adultConfirm = AdultConfirm()
                adultConfirm.setAdultConfirmListener(object : AuthV4AdultConfirmListener {
                    override fun onAuthV4AdultConfirm(result: ResultAPI?) {
                        // The confirm result is logged here before any sign-in is attempted, so
                        // the sign-in outcome is not what gets logged.
                        LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                        // A null result gives a null isSuccess and takes the else branch, so the
                        // listener receives null. On success the stored player is signed in again
                        // before the listener hears anything. On sign-in failure the listener gets
                        // the sign-in error instead of the confirm result.
                        result?.isSuccess.also {
                            if(it==true) {
                                HIVEReleaseManager.onSignIn(playerInfo,listener = object:AuthV4SignInListener {
                                    override fun onAuthV4SignSuccess(playerInfo: PlayerInfo?) {
                                        listener.onAuthV4AdultConfirm(result)
                                        activity?.setResult(Activity.RESULT_OK)
                                        activity?.finish()
                                    }
                                    override fun onAuthV4SignFailed(result: ResultAPI?) {
                                        listener.onAuthV4AdultConfirm(result)
                                        activity?.setResult(Activity.RESULT_OK)
                                        activity?.finish()
                                    }
                                })
                            } else {
                                listener.onAuthV4AdultConfirm(result)
                                activity?.setResult(Activity.RESULT_OK)
                                activity?.finish()
                            }
                        }
                    }
                })
               return adultConfirm.show(activity)
            }
        })
    }

    /**
     * After the guards, the provider's own login runs, and CheckProviderLoginListener reports the
     * outcome.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[checkProvider] Need AuthV4 setup first.")
            // Every early failure goes through onCheckProviderFinish with a null provider result,
            // never straight to the listener.
            onCheckProviderFinish(ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkProvider] Need AuthV4 setup first."), null, methodName, listener)
            return
        }

        // The null check runs after the setup check, so an uninitialised SDK reports -7 even for a
        // null type.
        if (providerType == null) {
            LoggerImpl.w(AuthV4.TAG, "[checkProvider] ProviderType is null.")
            onCheckProviderFinish(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[checkProvider] ProviderType is null."), null, methodName, listener)
            return
        }

        val providerAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        // Treated as a missing library, so the code is -13, not the invalid-type -1 used for a
        // null provider type.
        if (providerAdapter == null) {
            LoggerImpl.w(AuthV4.TAG, "[checkProvider] this provider type is invalid. : $providerType")
            onCheckProviderFinish(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "[checkProvider] this provider type is invalid. : $providerType"), null, methodName, listener)
            return
        }

        // 제공자에 맞게 로그인을 해야한다.
        providerAdapter.login(CheckProviderLoginListener(providerAdapter, methodName, listener))
    }

    
    /**
     * The setup check is the only guard besides the listener; any provider can ask for maintenance
     * status.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (isSetup == false) {
            LoggerImpl.w(AuthV4.TAG, "[checkMaintenance] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[checkMaintenance] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, methodName, result.toString())
                listener.onAuthV4Maintenance(result, null)
            })
            return
        }

        // isShow is handed on to the callback; the maintenance request is made whether or not it
        // is set.
        AuthV4Network.Provision.getMaintenance(CheckMaintenanceCallback(isShow, methodName, listener))
    }
}
