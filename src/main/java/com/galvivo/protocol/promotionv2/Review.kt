/*
 * Fetches the review dialog through PromotionV2 and reads its texts, log keys, market page and
 * optional extra button into fields. All of them are read from the answer whatever its resultCode.
 */
package com.galvivo.protocol.promotionv2

import org.json.JSONObject
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.UrlManager

/** The review dialog: its texts, the answer keys to log, the market page and an optional custom button. */
class Review : PromotionV2() {
    lateinit var response: ReviewResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.review
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = ReviewResponse(coreResponse)
    }

    class ReviewResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /**
         * The three log keys fall back to "ok", "next" and "no" when the answer lacks them. The
         * labels below fall back to "" instead.
         */
        val keyOk: String = contentJSONObject.optString("key_ok", "ok")
        val keyNext: String = contentJSONObject.optString("key_next", "next")
        val keyNo: String = contentJSONObject.optString("key_no", "no")
        val labelTitle: String = contentJSONObject.optString("label_title")
        val labelMsg: String = contentJSONObject.optString("label_msg")
        val labelOk: String = contentJSONObject.optString("label_ok")
        val labelNo: String = contentJSONObject.optString("label_no")
        val labelNext: String = contentJSONObject.optString("label_next")
        val url: String = contentJSONObject.optString("url")
        val market: String = contentJSONObject.optString("market")
        /**
         * Null when custom_review is missing or not an object; the dialog data then has no extra
         * button.
         */
        val customReview: CustomReview? = contentJSONObject.optJSONObject("custom_review")?.let { CustomReview(it) }

        /** The review page's extra button: what it is called in the log and where it leads. */
        class CustomReview(json: JSONObject) {
            /**
             * Missing button fields read as "".
             */
            val customButtonType: String = json.optString("custom_button_type")
            val customButtonUrl: String = json.optString("custom_button_url")
            val customButtonLabel: String = json.optString("custom_button_label")
        }
    }
}
