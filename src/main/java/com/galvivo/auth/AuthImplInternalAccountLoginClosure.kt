/*
 * Runs the internal account login inside a host activity: onCreate shows a login dialog, and that
 * dialog's single callback decides the outcome. A failed dialog result, or a success whose JSON
 * asks for guest login, ends at once through AuthImpl.onLoginFinish. Otherwise a login-center
 * request is sent, and its response is sorted by transport result and errno into success, account
 * selection, expired session, retry, blacklist or error. Every branch that reports here clears
 * AuthImpl.isLoginInProgress first. The retry and blacklist branches instead hand the response,
 * fApiName and listener to another activity closure. Back presses and destruction are forwarded to
 * the same dialog.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * Holds the API name and listener that every reported result is passed back with, plus the intent
 * reused when the retry branch relaunches the UI.
 */
class AuthImplInternalAccountLoginClosure internal constructor(
    private val fApiName: String,
    private val listener: Auth.AuthLoginListener,
    private val intent: Intent
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate; because it is lateinit, calling onBackPressed or onDestroy before
     * that would throw UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        socialDialog = SocialDialog.loginHive(
            activity,
            SocialHiveImpl.authDialogClear,
            object : SocialHive.ShowHiveDialogDataListener {
                // Receives the dialog's outcome and always ends by finishing the host activity,
                // either early in the guest branch or at the bottom of this method.
                override fun onShowHiveDialogWithData(loginHiveResult: ResultAPI, jsonData: JSONObject?) {
                    LoggerImpl.d("internalAccountLogin onShowHiveDialogWithData loginHiveResult $loginHiveResult")
                    LoggerImpl.dL("internalAccountLogin onShowHiveDialogWithData jsonData $jsonData")
                    LoggerImpl.dR("internalAccountLogin onShowHiveDialogWithData jsonData")
                    // Defaults to false, so a null jsonData, a missing key or any exception while
                    // reading all take the normal login path; optBoolean itself returns false when
                    // the key is absent.
                    var needGuestLogin = false
                    try {
                        jsonData?.let {
                            needGuestLogin = it.optBoolean("needGuestLogin")
                        }
                    } catch (ignore: Exception) {}

                    // A failed dialog result skips the network entirely and is reported in the
                    // else branch at the end.
                    if (loginHiveResult.isSuccess) {
                        if (needGuestLogin) {
                            LoggerImpl.w(Auth.TAG, "[Login] [internalAccountLogin] login error need guest login.")
                            // Cleared before reporting, as in every other terminal branch here, so
                            // the flag is already false when the listener runs.
                            AuthImpl.isLoginInProgress = false
                            val result = ResultAPI(
                                -5, ResultAPI.Code.AuthNetworkErrorGuestLogin,
                                "[Login] [internalAccountLogin] login error need guest login."
                            )

                            AuthImpl.onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                            // close activity
                            activity.finish()
                            // Returns so that the shared activity.finish() at the end of the
                            // callback is not reached a second time.
                            return
                        } else {
                            // The activity.finish() at the bottom of the callback runs once
                            // request() returns, so the response handler cannot count on this
                            // activity being alive. The follow-up screens are therefore launched
                            // from HiveActivity.recentActivity.
                            AuthNetwork.LoginCenter.login()
                                .request {
                                    val loginResp = it.response

                                    // Separates a transport failure, handled as a network error at
                                    // the end, from server outcomes, which loginResp.isSuccess and
                                    // errno then tell apart.
                                    if (loginResp.result.isSuccess) {
                                        // did and uid are read from stored properties once here
                                        // and shared by the selection, success and blacklist
                                        // branches.
                                        val did = Property.INSTANCE.getValue(AuthKeys.DID)
                                        val uid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")
                                        if (loginResp.isSuccess) {
                                            // hive login success
                                            if (loginResp.accountSessionkey.isBlank()) {
                                                // need select account
                                                AuthImpl.recentSelectAccountUrl = loginResp.url
                                                // Both candidates are built from stored and response
                                                // values: the guest has only its stored vid and did,
                                                // and the server account adds uid. Neither carries a
                                                // session key.
                                                val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                                                val guestAccount = Auth.Account(guestVid, null, did, null)
                                                val accountAccount = Auth.Account(loginResp.accountVid, uid, did, null)
                                                val message = "[Login] [internalAccountLogin] Conflicting accounts" +
                                                        " : (current)guest vid = $guestAccount, used vid = $accountAccount"
                                                LoggerImpl.dL(Auth.TAG, message)
                                                LoggerImpl.dR(Auth.TAG, "[Login] [internalAccountLogin] Conflicting accounts")
                                                // Reported as Success with LoginType.SELECT and both
                                                // accounts, so the caller recognises the conflict by
                                                // login type rather than by an error code.
                                                AuthImpl.loginType = Auth.LoginType.SELECT
                                                AuthImpl.isLoginInProgress = false

                                                AuthImpl.onLoginFinish(
                                                    ResultAPI(0, ResultAPI.Code.Success, message),
                                                    Auth.LoginType.SELECT,
                                                    guestAccount, accountAccount,
                                                    fApiName, listener
                                                )
                                            } else {
                                                // login success
                                                // Change to newly to logged in account
                                                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                                                // Together with the line above, this blanks the
                                                // stored guest identity so only the account values
                                                // written next remain. writeProperties then persists
                                                // the whole batch once.
                                                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                                                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, loginResp.accountVid)
                                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
                                                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, loginResp.accountSessionkey)
                                                Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                                                Property.INSTANCE.writeProperties()
                                                LoggerImpl.i(Auth.TAG, "[Login] [internalAccountLogin] success.")
                                                // In-memory state is updated only after the
                                                // properties are persisted, so the account handed to
                                                // the listener matches what is stored.
                                                AuthImpl.loginType = Auth.LoginType.AUTO
                                                AuthImpl.currentAccount = Auth.Account(loginResp.accountVid, uid, did, loginResp.accountSessionkey)
                                                AuthImpl.isLoginInProgress = false

                                                var result = ResultAPI(
                                                    0, ResultAPI.Code.Success,
                                                    "[Login] [internalAccountLogin] success."
                                                )
                                                // errno 2300 on an otherwise successful login keeps
                                                // code 0 but swaps the code to
                                                // ResultAPI.Code.RefundUser. Any other errno here
                                                // reports plain Success.
                                                if (loginResp.errno == 2300) {
                                                    result = ResultAPI(0, ResultAPI.Code.RefundUser, "[Login] [internalAccountLogin] success.")
                                                }
                                                AuthImpl.onLoginFinish(
                                                    result,
                                                    Auth.LoginType.ACCOUNT, AuthImpl.currentAccount, null, fApiName, listener
                                                )
                                            }
                                        } else if (loginResp.errno == 10) {
                                            // session expired
                                            Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                                            // Only the account session key is cleared, and the
                                            // stored account vid is kept, unlike the errno 103
                                            // branch.
                                            Property.INSTANCE.writeProperties()
                                            val serverName = if (loginResp.errno == 10) "login center" else "hive"
                                            val message = "[Login] [internalAccountLogin] invalid " + serverName +
                                                    " session : " + loginResp.accountVid
                                            LoggerImpl.wL(Auth.TAG, message)
                                            LoggerImpl.wR(Auth.TAG, "[Login] [internalAccountLogin] invalid $serverName")
                                            AuthImpl.loginType = Auth.LoginType.ACCOUNT
                                            // Uses a safe call: when there is no current account
                                            // nothing changes; otherwise its token is blanked to
                                            // match the cleared stored key.
                                            AuthImpl.currentAccount?.accessToken = ""
                                            AuthImpl.isLoginInProgress = false

                                            AuthImpl.onLoginFinish(
                                                ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, message),
                                                Auth.LoginType.ACCOUNT, null, null, fApiName, listener
                                            )
                                        } else if (loginResp.errno == 103) {
                                            // retry login
                                            Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                                            // Together with the line above, this wipes the stored
                                            // account vid, type and session key before the retry
                                            // screen is shown.
                                            Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                                            Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                                            Property.INSTANCE.writeProperties()
                                            // Relaunches the UI with the intent this closure was
                                            // built with. isLoginInProgress stays set and the
                                            // listener is not called here, because the retry
                                            // closure receives the listener instead.
                                            HiveUiActivity.launch(
                                                HiveActivity.recentActivity, intent,
                                                AuthImplInternalAccountLoginOnCreateOnShowHiveDialogWithDataClosure1x1x2x2(it, fApiName, listener)
                                            )
                                        } else if (loginResp.errno == 2000) {
                                            // user in blacklist.
                                            val logMsg = "[Login] [internalAccountLogin] black list user : " + loginResp.block_message
                                            LoggerImpl.w(Auth.TAG, logMsg)
                                            // Maps block_action 1 to EXIT; 2 and any other value,
                                            // such as 0 or 3, become DONE.
                                            val buttonAction = when (loginResp.block_action) {
                                                1 -> MaintenanceDialog.MaintenanceActionType.EXIT
                                                2 -> MaintenanceDialog.MaintenanceActionType.DONE
                                                else -> MaintenanceDialog.MaintenanceActionType.DONE
                                            }
                                            // Fills the dialog model from the response's block
                                            // fields: title, message, HTML message, button and
                                            // customer button and link pass through unchanged.
                                            val authModel = MaintenanceDialog.MaintenanceModel(
                                                loginResp.block_title,
                                                loginResp.block_message,
                                                loginResp.block_html_message,
                                                loginResp.block_button,
                                                buttonAction,
                                                "",
                                                -1,
                                                loginResp.block_customerButton,
                                                loginResp.block_customerLink,
                                                null,
                                                null,
                                                null,
                                                MaintenanceDialog.MaintenanceDialogType.BLACKLIST
                                            )
                                            // modify activity option
                                            val options = Intent()
                                            // Uses a fresh Intent carrying only this flag, so the
                                            // blacklist screen does not reuse the stored login
                                            // intent.
                                            options.putExtra("hive_ui_clear_background", true)
                                            // isLoginInProgress is not cleared here; reporting is
                                            // left to the launched closure, which receives uid,
                                            // did, the log message and the listener.
                                            HiveUiActivity.launch(
                                                HiveActivity.recentActivity,
                                                options,
                                                AuthImplInternalAccountLoginOnCreateOnShowHiveDialogWithDataClosure1x1x2x3(
                                                    authModel, it, uid, did, logMsg, fApiName, listener
                                                )
                                            )
                                        } else {
                                            // login error
                                            LoggerImpl.w(Auth.TAG, "[Login] [internalAccountLogin] login developer error")
                                            // Reached when the transport succeeded but the
                                            // response is neither a success nor errno 10, 103 or
                                            // 2000. It is reported as -8
                                            // AuthServerResponseNotSuccessful with no account.
                                            AuthImpl.isLoginInProgress = false
                                            AuthImpl.onLoginFinish(
                                                ResultAPI(
                                                    -8, ResultAPI.Code.AuthServerResponseNotSuccessful,
                                                    "[Login] [internalAccountLogin] login developer error"
                                                ),
                                                Auth.LoginType.ACCOUNT, null, null, fApiName, listener
                                            )
                                        }
                                    } else {
                                        // network error
                                        val message = "[Login] [internalAccountLogin] network error : ${loginResp.result}"
                                        // The transport result is embedded in the message, and the
                                        // failure is reported as -5
                                        // AuthNetworkErrorLoginCenterLogin.
                                        LoggerImpl.w(Auth.TAG, message)
                                        AuthImpl.isLoginInProgress = false
                                        AuthImpl.onLoginFinish(
                                            ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, message),
                                            Auth.LoginType.ACCOUNT, null, null, fApiName, listener
                                        )
                                    }
                                }
                        }
                    } else {
                        // Any non-success dialog result, whatever its cause, is reported as -6
                        // AuthHIVESocialLoginCancelled.
                        val message = "[Login] [internalAccountLogin] Hive Login canceled : $loginHiveResult"
                        LoggerImpl.w(Auth.TAG, message)
                        AuthImpl.isLoginInProgress = false
                        val result = ResultAPI(
                            -6, ResultAPI.Code.AuthHIVESocialLoginCancelled, message
                        )

                        AuthImpl.onLoginFinish(result, Auth.LoginType.ACCOUNT, null, null, fApiName, listener)
                    }
                    // close activity
                    activity.finish()
                }
            })
        // Shows the dialog right away; the result arrives only through the listener above.
        socialDialog.show()
    }

    override fun onBackPressed(): Boolean {
        // Delegates back handling entirely, so the dialog's return value decides whether the key
        // press was consumed.
        return socialDialog.onBackPressed()
    }

    override fun onDestroy(activity: Activity) {
        // Skips the dismissal when isCalledFinish is set.
        if (!isCalledFinish) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
