/*
 * Asks the ActiveUser notice endpoint whether a notice should be shown and parses the reply into
 * GetNoticeResponse. The init block sends the same body keys as the agreement request.
 * toCoreRequest sets the notice URL before deferring to the parent, and toResponse builds the
 * typed response after the parent has seen the raw reply. Unlike the agreement response, this one
 * writes no global configuration.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class GetNotice: ActiveUser() {

    /**
     * The -1 defaults hold only when the reply failed or parsing threw. Once a notice object
     * exists, org.json's opt getters turn a missing int key into 0 and a missing string into an
     * empty one.
     */
    class GetNoticeResponse(coreResponse: Response): ActiveUser.ActiveUserResponse(coreResponse) {
        var notice_show: Int = -1
        var notice_title: String = ""
        var notice_message: String = ""
        var notice_button: String = ""
        var notice_action: Int = -1
        var notice_url: String = ""
        var remaining_time: Int = -1
        var notice_type: Int = 0
        var button_list: JSONArray? = null

        init {
            if (this.isSuccess) {
                try {
                    val noticeInfo = this.contentJSONObject.optJSONObject("notice")
                    // Presence of the notice object decides notice_show: 0 leaves every other
                    // field at its default, 1 reads all of them.
                    if (noticeInfo == null) {
                        this.notice_show = 0
                    } else {
                        this.notice_show = 1
                        this.notice_type = noticeInfo.optInt("type")
                        this.notice_title = noticeInfo.optString("title")
                        this.notice_message = noticeInfo.optString("message")
                        this.notice_button = noticeInfo.optString("button")
                        this.notice_action = noticeInfo.optInt("action")
                        this.notice_url = noticeInfo.optString("url")
                        this.remaining_time = noticeInfo.optInt("remaining_time")
                        // Stays null when button_list is missing or is not a JSON array.
                        this.button_list = noticeInfo.optJSONArray("button_list")
                    }
                }
                catch (e: Exception) {
                    // On any exception the response is flagged failed with errno -1 and the
                    // message kept in error; notice_show may already be 1 at that point.
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    this.errno = -1
                    this.error = "[Exception] $e"
                }
            }
        }
    }

    /**
     * Valid only after toResponse has run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetNoticeResponse

    init {
        jsonBody.put(HiveKeys.KEY_agreement_sms)
        jsonBody.put(HiveKeys.KEY_agreement_version)
        jsonBody.put(HiveKeys.KEY_api)
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_appversion)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_hive_country)
        jsonBody.put(HiveKeys.KEY_language)
        jsonBody.put(HiveKeys.KEY_mdn)
        jsonBody.put(HiveKeys.KEY_platform)
        jsonBody.put(HiveKeys.KEY_server_id)
        jsonBody.put(HiveKeys.KEY_timezone)
    }
    override fun toCoreRequest(): Request {
        this.coreRequest.url = UrlManager.ActiveUser.getNotice
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        this.response = GetNoticeResponse(coreResponse)
    }

}
