/*
 * Asks Google Play to show in-app messages for one category and reports outcomes to an optional
 * Int callback. The callback can be reached on two paths: the asynchronous response lambda passed
 * to showInAppMessages, and the synchronous BillingResult that call returns. When the synchronous
 * result is OK, only the lambda reports. SERVICE_DISCONNECTED and FEATURE_NOT_SUPPORTED are
 * forwarded as their billing codes, and every other billing code becomes -99. The same Int
 * callback therefore carries both in-app message response codes and billing response codes.
 */
package com.galvivo.iapv4.market.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult.InAppMessageResponseCode
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope

/**
 * The helper supplies the billing client, the activity that hosts the messages and the listener
 * for subscription updates.
 */
internal class PlayStoreHelperShowInAppMessagesClosure(
    private val categoryId: Int,
    private val helper: PlayStoreHelper,
    private val listener: ((Int) -> Unit)?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only categoryId is added, so messages from other categories are not requested by this
        // call.
        val params = InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(categoryId)
            .build()

        // 메세지 표시 및 이벤트 핸들러 등록
        val billingResult = helper.billingClient.showInAppMessages(
            helper.activity,
            params
        ) { inAppMessageResult ->
            when (inAppMessageResult.responseCode) {
                InAppMessageResponseCode.NO_ACTION_NEEDED -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NO_ACTION_NEEDED")
                }

                InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SUBSCRIPTION_STATUS_UPDATED")
                    // The helper-level update listener runs before the caller's callback, so its
                    // refresh starts first.
                    this.helper.iapUpdatedListener.invoke()
                }

                2 -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NAVIGATE_TO_DEV_APP_STORE")
                }

                else -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages ${inAppMessageResult.responseCode}")
                }
            }
            // This runs for every response code, including those that were only logged above.
            listener?.invoke(inAppMessageResult.responseCode)
        }
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SERVICE_DISCONNECTED")
                listener?.invoke(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            }

            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages FEATURE_NOT_SUPPORTED")
                listener?.invoke(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
            }

            BillingClient.BillingResponseCode.OK -> {
                // showINAppMessages 의 결과는 launch 의 호출 반응성같이 비동기 형태로 얻어와 InAppMessageResponseListener 를 통해 별도 핸들을 진행한다.
            }

            else -> {
                LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages BillingResponseCode Error(${billingResult.responseCode})")
                // -99 stands for any other billing error, and the actual code appears only in the
                // log line.
                listener?.invoke(-99)
            }
        }
    }
}
