package com.galvivo.protocol.iapv4

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager

/**
 * A request of the purchase server: a JSON body (IapV4Network sets its fields) to the request's
 * address; the answer's "result" is 0 on success.
 */
abstract class IapV4 : ProtocolRequest() {
    protected abstract val url: String

    lateinit var response: IapV4Response
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = url
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        response = IapV4Response(coreResponse)
    }

    /** iapV4Result: the server's result, -1 when the server was not reached or its answer was not JSON. */
    open class IapV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var iapV4Result: Int = -1
        var iapV4ResultMsg: String = ""

        override val isSuccess: Boolean
            get() = iapV4Result == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    iapV4Result = contentJSONObject.getInt("result")
                    iapV4ResultMsg = contentJSONObject.optString("result_msg")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    iapV4ResultMsg = "[Exception] $e"
                }
            }
        }
    }
}

/** The game's markets, with their pid lists. */
class Market : IapV4() {
    override val url get() = UrlManager.IapV4.market
}

/** The game's products, with the market's prices. */
class Product : IapV4() {
    override val url get() = UrlManager.IapV4.product
}

/** A purchase before, at and after the market: checked and logged by the server. */
class Purchase : IapV4() {
    override val url get() = UrlManager.IapV4.purchase
}

/** The Lebi wallet: its products, the player's balance, payments, and the purchases not finished yet. */
class Lebi : IapV4() {
    override val url get() = UrlManager.IapV4.lebi
}

/** A purchase signature from the server. */
class Signature : IapV4() {
    override val url get() = UrlManager.IapV4.signature
}
