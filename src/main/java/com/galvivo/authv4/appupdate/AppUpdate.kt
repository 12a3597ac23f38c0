/*
 * Wraps an optional Google in-app update module: launchAppUpdateFlow starts an update and reports
 * through a listener whether an update is being attempted, and completeUpdate saves the current
 * app version and chosen completion state to a property file before acting. onDeveloperTriggered
 * reads that saved pair back, so a flexible update resumed under the same app version follows the
 * earlier choice. The appUpdateType overloads turn maintenance info into the update type that
 * launchAppUpdateFlow expects, or -1, which it rejects as invalid.
 */
package com.galvivo.authv4.appupdate

import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.base.Android
import com.galvivo.core.PropertyManager
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.standalone.HiveLifecycle
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object AppUpdate {
    private const val keyAppVersion = "appVersion"
    private const val keyCompleteState = "completeState"

    @Retention(AnnotationRetention.RUNTIME)
    annotation class AppUpdateType {
        companion object {
            const val Flexible = 0
            const val Immediate = 1
        }
    }
    /**
     * This is null when no module is registered under that name or the module is not a
     * GoogleInAppUpdate. Every call through it is then skipped, and launchAppUpdateFlow reports
     * false.
     */
    internal val googleAppUpdate = HiveModuleManager.getHiveModule(GoogleInAppUpdate::class.java.name) as? GoogleInAppUpdate

    internal val prop = PropertyManager.getInstance("HiveAuthV4AppUpdate.dat")

    @Retention(AnnotationRetention.RUNTIME)
    annotation class CompleteState {
        companion object {
            const val ImmediateUpdate = 1 // 즉시 업데이트 실행

            const val RestartUpdate = 2 // 앱 재실행으로 업데이트 실행

            const val LaterUpdate = 3 // 다음에 업데이트 실행
        }
    }

    /**
     * The state is saved before acting. Only ImmediateUpdate and unrecognised values finish the
     * install here; RestartUpdate and LaterUpdate only record the choice for onDeveloperTriggered
     * to act on later.
     */
    fun completeUpdate(@CompleteState completeState: Int = CompleteState.ImmediateUpdate) {
        LoggerImpl.v("AppUpdate, completeUpdate($completeState)")
        // A null version is stored as an empty string, the same substitution used in the
        // comparison inside onDeveloperTriggered.
        prop.set(keyAppVersion, Android.appVersion ?: "")
        prop.set(keyCompleteState, "$completeState")
        prop.write()

        when (completeState) {
            CompleteState.ImmediateUpdate -> {
                // 즉시 업데이트 완료
                googleAppUpdate?.completeUpdate()
            }
            CompleteState.RestartUpdate -> {
                // 앱 재실행으로 업데이트 완료
            }
            CompleteState.LaterUpdate -> {
                // 다음에 업데이트 처리
            }
            else -> {
                googleAppUpdate?.completeUpdate()
            }
        }
    }

    fun launchAppUpdateFlow(@AppUpdateType appUpdateType: Int, listener: (tryUpdate: Boolean) -> Unit) {
        LoggerImpl.v("AppUpdate, startUpdateFlow($appUpdateType)")

        // This is cleared after each call, so the listener fires at most once even when the module
        // reports several events, such as onDownloading followed by onDownloaded.
        var oneTimeListener: ((tryUpdate: Boolean) -> Unit)? = listener
        when (appUpdateType) {
            AppUpdateType.Flexible,
            AppUpdateType.Immediate,
            -> {
                // pass
            }
            else -> {
                LoggerImpl.w("AppUpdate, startUpdateFlow - invalid appUpdateType: ($appUpdateType)")
                oneTimeListener?.invoke(false)
                oneTimeListener = null
                return
            }
        }
        googleAppUpdate?.let {
            it.launchAppUpdateFlow(
                appUpdateType,
                object : GoogleInAppUpdate.UpdateFlowListener {
                    override fun onDownloading() {
                        // A flexible update reports true as soon as downloading starts. An
                        // immediate update sends no answer from here.
                        if (appUpdateType == AppUpdateType.Flexible) {
                            oneTimeListener?.invoke(true)
                            oneTimeListener = null
                        }
                    }

                    override fun onDownloaded() {
                        if (appUpdateType == AppUpdateType.Flexible) {
                            HiveLifecycle.onProcessUri("interwork://hive/appupdate/downloaded")
                            oneTimeListener?.invoke(true)
                            oneTimeListener = null
                        } else {
                            // An immediate update installs as soon as the download ends and never
                            // calls the listener.
                            googleAppUpdate?.completeUpdate()
                        }
                    }

                    override fun onNotAvailable() {
                        oneTimeListener?.invoke(false)
                        LoggerImpl.w("AppUpdate, startUpdateFlow - onNotAvailable.")
                        oneTimeListener = null
                    }

                    override fun onCanceled() {
                        // A cancelled flexible update still reports true, while a cancelled
                        // immediate update reports false.
                        oneTimeListener?.invoke(appUpdateType == AppUpdateType.Flexible)
                        LoggerImpl.w("AppUpdate, startUpdateFlow - onCanceled.")
                        oneTimeListener = null
                    }

                    // Example: for a flexible update whose saved version matches the current one,
                    // a saved state of "3" replays onDownloaded, and "1" or "2" installs at once.
                    // An immediate update, a version mismatch or any other state falls through to
                    // completeUpdate.
                    override fun onDeveloperTriggered() {
                        val savedAppVersion = prop.get(keyAppVersion)
                        val savedCompleteState = prop.get(keyCompleteState)
                        LoggerImpl.v("AppUpdate, startUpdateFlow - onDeveloperTriggered.\n    savedAppVersion: $savedAppVersion\n    savedCompleteState: $savedCompleteState\n")
                        if (appUpdateType == AppUpdateType.Flexible && savedAppVersion == (Android.appVersion ?: "")) {
                            val completeState = savedCompleteState?.toInt()
                            if (completeState == CompleteState.ImmediateUpdate || completeState == CompleteState.RestartUpdate) {
                                googleAppUpdate?.completeUpdate()
                                return
                            } else if (completeState == CompleteState.LaterUpdate) {
                                onDownloaded()
                                return
                            }
                        }
                        googleAppUpdate?.completeUpdate()
                    }
                },
            )
        } ?: kotlin.run {
            oneTimeListener?.invoke(false)
            LoggerImpl.w("AppUpdate, startUpdateFlow - Idp GoogleAppUpdate Error.")
            oneTimeListener = null
        }
    }

    /**
     * For type 2, takes the largest action value among exButtons and the main action. The result
     * is Flexible only when that maximum equals DONE's value, meaning some action is DONE and none
     * ranks above it; any other maximum gives Immediate.
     */
    fun appUpdateType(maintenanceInfo: AuthV4.AuthV4MaintenanceInfo): Int =
        when (maintenanceInfo.type) {
            2 -> {
                var maxType = -1
                maintenanceInfo.exButtons?.forEach {
                    if (maxType < it.action.value) maxType = it.action.value
                }
                if (maxType < maintenanceInfo.action.value) maxType = maintenanceInfo.action.value

                if (maxType == AuthV4.AuthV4MaintenanceActionType.DONE.value) AppUpdateType.Flexible else AppUpdateType.Immediate
            }
            else -> -1
        }

    /**
     * Follows the same rule as the other overload, but a null info object yields -1, and null
     * actions are skipped when finding the maximum.
     */
    fun appUpdateType(maintenanceInfo: Auth.AuthMaintenanceInfo?): Int =
        when {
            maintenanceInfo != null && maintenanceInfo.type == 2 -> {
                var maxType = -1
                maintenanceInfo.exButtons?.forEach {
                    val action = it.action
                    if (action != null && maxType < action.value) maxType = action.value
                }
                val action = maintenanceInfo.action
                if (action != null && maxType < action.value) maxType = action.value

                if (maxType == AuthV4.AuthV4MaintenanceActionType.DONE.value) AppUpdateType.Flexible else AppUpdateType.Immediate
            }
            else -> -1
        }
}
