/*
 * Turns a maintenance-notice server response into a ResultAPI for an Auth.AuthMaintenanceListener,
 * and can show a maintenance dialog first. It is invoked with the GetNotice protocol object and
 * optional maintenance info. It sends a funnel log, then branches on the request result, on the
 * HTTP result and on notice_show. When a notice must be shown and isShow is true, it builds a
 * MaintenanceModel, including extra buttons parsed from button_list, and runs the app-update flow;
 * only if that flow reports failure is the dialog hosted in a HiveUiActivity, whose dismissal
 * finishes the activity and maps the chosen action to a result. Every path posts its listener call
 * through a main-looper Handler, and info is forwarded only when notice_show is 1.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * Implements a two-argument function type so it can be passed as the notice callback; isShow
 * decides whether a flagged notice reaches the user, and apiName only tags the callback logs.
 */
internal class AuthImplCheckMaintenanceClosure(
    private val isShow: Boolean,
    private val apiName: String,
    private val listener: Auth.AuthMaintenanceListener
) : (GetNotice, Auth.AuthMaintenanceInfo?) -> Unit {
    override fun invoke(notice: GetNotice, info: Auth.AuthMaintenanceInfo?) {
        // The funnel event is sent on every invocation, before any result is checked, so failed
        // requests are counted too.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)
        // The outer check is the request-level result and the inner isSuccess is the server
        // response; failing them yields codes -98 and -8 respectively, both with null info.
        if (notice.response.result.isSuccess) {
            // notice API 성공
            if (notice.response.isSuccess) {
                // http 성공
                if (notice.response.notice_show == 1) {
                    val type: MaintenanceDialog.MaintenanceActionType =
                        when (notice.response.notice_action) {
                            1 -> {
                                MaintenanceDialog.MaintenanceActionType.OPEN_URL
                            }
                            2 -> {
                                MaintenanceDialog.MaintenanceActionType.EXIT
                            }
                            3 -> {
                                MaintenanceDialog.MaintenanceActionType.DONE
                            }
                            else -> {
                                MaintenanceDialog.MaintenanceActionType.EXIT
                            }
                        }

                    // Stays empty when button_list is null, so the model then carries no extra
                    // buttons.
                    val exButtonList = mutableListOf<MaintenanceDialog.MaintenanceExtraButton>()
                    notice.response.button_list?.let { buttons ->
                        for (i in 0 until buttons.length()) {
                            try {
                                // Entries that are not JSON objects are skipped; an action code
                                // that findValue does not recognise becomes DONE, and missing url
                                // or button keys give empty strings through optString.
                                val buttonJson = buttons.optJSONObject(i) ?: continue
                                val action = MaintenanceDialog.MaintenanceActionType.findValue(buttonJson.optInt("action"))
                                    ?: MaintenanceDialog.MaintenanceActionType.DONE
                                val url = buttonJson.optString("url")
                                val button = buttonJson.optString("button")
                                exButtonList.add(
                                    MaintenanceDialog.MaintenanceExtraButton(
                                        action,
                                        url,
                                        button
                                    )
                                )
                            } catch (e: Exception) {
                                LoggerImpl.w(
                                    Auth.TAG,
                                    "[checkMaintenance] exButtons parse Exception: $e"
                                )
                            }
                        }
                    }
                    val title: String = notice.response.notice_title
                    val message: String = notice.response.notice_message
                    // The model is always built without a cancel label.
                    val cancel: String? = null
                    val ok: String = notice.response.notice_button
                    val url: String = notice.response.notice_url
                    val remainingTime: Int = notice.response.remaining_time
                    val model = MaintenanceDialog.MaintenanceModel(
                        title,
                        message,
                        cancel,
                        ok,
                        type,
                        url,
                        remainingTime,
                        null,
                        null,
                        null,
                        null,
                        exButtonList,
                        null
                    )
                    // With isShow false no UI is shown and Success is reported together with info.
                    if (isShow) {
                        val appUpdateType = AppUpdate.appUpdateType(info)
                        // When the update flow's callback reports success, the maintenance dialog
                        // is skipped and Success is reported; otherwise the dialog is shown.
                        AppUpdate.launchAppUpdateFlow(appUpdateType) { success ->
                            if (success) {
                                // Posting keeps the listener call on the main thread whichever
                                // thread the update callback runs on.
                                val mainHandler = Handler(Looper.getMainLooper())
                                mainHandler.post { // UI Thread
                                    val res =
                                        ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                                    LoggerImpl.apiCallbackLog(Auth.TAG, apiName, res.toString())
                                    listener.onAuthMaintenance(res, info)
                                }
                            } else {
                                // The dialog lives in a lateinit field set in onCreate, so
                                // onConfigurationChanged and onDestroy depend on onCreate having
                                // run first.
                                HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                                    lateinit var dialog: MaintenanceDialog
                                    override fun onCreate(
                                        activity: Activity,
                                        savedInstanceState: Bundle?
                                    ) {
                                        super.onCreate(activity, savedInstanceState)

                                        dialog = MaintenanceDialog(
                                            activity,
                                            model,
                                            object : MaintenanceDialog.OnDismissListener {
                                                // A plain dismissal closes the host activity and
                                                // reports Success with info.
                                                override fun onDismiss(dialog: DialogInterface) {
                                                    activity.finish()
                                                    val mainHandler =
                                                        Handler(Looper.getMainLooper())
                                                    mainHandler.post { // UI Thread
                                                        val res =
                                                            ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                                                        LoggerImpl.apiCallbackLog(
                                                            Auth.TAG,
                                                            apiName,
                                                            res.toString()
                                                        )
                                                        listener.onAuthMaintenance(res, info)
                                                    }
                                                }

                                                override fun onDismissWithButtonAction(
                                                    dialog: DialogInterface,
                                                    buttonAction: MaintenanceDialog.MaintenanceActionType
                                                ) {
                                                    // finish is requested before the post, so the host
                                                    // activity is already closing when the listener
                                                    // runs.
                                                    activity.finish()
                                                    val mainHandler =
                                                        Handler(Looper.getMainLooper())
                                                    mainHandler.post { // UI Thread
                                                        // ActionType 에 따라서 에러 코드 종료해야되는지 아닌지 판단해서 던져줌
                                                        val res = when (buttonAction) {
                                                            // Only DONE yields code 0; OPEN_URL, EXIT and
                                                            // TIMEOVER give -17 with their own DoExit codes, and
                                                            // any other action gives
                                                            // AuthMaintenanceActionDefault_DoExit. Tapping an
                                                            // extra button whose action parsed as DONE therefore
                                                            // returns 0 with AuthMaintenanceActionDone.
                                                            MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, "")
                                                            MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionExit_DoExit, "")
                                                            MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceTimeover_DoExit, "")
                                                            MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(0, ResultAPI.Code.AuthMaintenanceActionDone, "")
                                                            else -> ResultAPI(-17, ResultAPI.Code.AuthMaintenanceActionDefault_DoExit, "")
                                                        }
                                                        LoggerImpl.apiCallbackLog(
                                                            Auth.TAG,
                                                            apiName,
                                                            res.toString()
                                                        )
                                                        listener.onAuthMaintenance(res, info)
                                                    }
                                                }
                                            })
                                        dialog.show()
                                    }

                                    override fun onConfigurationChanged(
                                        activity: Activity,
                                        newConfig: Configuration
                                    ) {
                                        super.onConfigurationChanged(activity, newConfig)
                                        // Passes the configuration change on to the dialog along
                                        // with the activity.
                                        dialog.onConfigurationChanged(activity, newConfig)
                                    }

                                    override fun onDestroy(activity: Activity) {
                                        // The dialog is dismissed here only when isCalledFinish is
                                        // false, so it does not outlive an activity destroyed by
                                        // other means.
                                        if (isCalledFinish.not()) {
                                            dialog.dismiss()
                                        }
                                        super.onDestroy(activity)
                                    }
                                })
                            }
                        }
                    } else {
                        // The path where no dialog is requested: Success with info, posted to the
                        // main thread.
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post { // UI Thread
                            val res =
                                ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                            LoggerImpl.apiCallbackLog(Auth.TAG, apiName, res.toString())
                            listener.onAuthMaintenance(res, info)
                        }
                    }
                } else {
                    // 점검 아닌 상태
                    val mainHandler = Handler(Looper.getMainLooper())
                    // notice_show other than 1 means no maintenance, so Success is reported with
                    // null info.
                    mainHandler.post { // UI Thread
                        val res =
                            ResultAPI(0, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                        LoggerImpl.apiCallbackLog(Auth.TAG, apiName, res.toString())
                        listener.onAuthMaintenance(res, null)
                    }
                }
            } else {
                // http 실패
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post { // UI Thread
                    // Server-side failure returns -8 with the notice text in the message.
                    val res = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthResponseFailCheckMaintenance,
                        "checkMaintenance server error : $notice"
                    )
                    LoggerImpl.apiCallbackLog(Auth.TAG, apiName, res.toString())
                    listener.onAuthMaintenance(res, null)
                }
            }
        } else {
            // API 실패
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post { // UI Thread
                // Request failure returns -98 and uses the request result's text as the message.
                val res = ResultAPI(
                    -98,
                    ResultAPI.Code.AuthNetworkErrorCheckMaintenance,
                    notice.response.result.toString()
                )
                LoggerImpl.apiCallbackLog(Auth.TAG, apiName, res.toString())
                listener.onAuthMaintenance(res, null)
            }
        }
    }
}
