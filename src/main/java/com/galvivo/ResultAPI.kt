/*
 * Builds one result per SDK call from an error code, a detailed Code and a message, and gives it
 * out as JSON or as a single log line. The primary constructor and the two shorter ones derive
 * whichever of errorCode and code is missing. An errorCode of 0 pairs with Code.Success, and any
 * other errorCode pairs with UnexpectedError. Going the other way, any code but Success gives
 * STATE_ERROR. isSuccess and isFailure look at errorCode alone, so the two fields can disagree
 * without changing the outcome. Only the vararg constructor fills additionalInfo.
 */
package com.galvivo

import org.json.JSONObject

/**
 * The result of an SDK call: errorCode is 0 on success and negative on failure (-1 invalid
 * parameter, -2 not supported, -3 in progress, -5 network, -6 cancel, -7 not initialised, -8
 * response error, -9 need sign-in, -13 library missing, -16 invalid user, -17 exit, -99 unknown);
 * code names the reason in detail.
 */
class ResultAPI @JvmOverloads constructor(
    val errorCode: Int = STATE_SUCCESS,
    errorType: Code = if (errorCode == STATE_SUCCESS) Code.Success else Code.UnexpectedError,
    debugMessage: String? = ""
) {
    /**
     * The default comes from errorCode alone, so ResultAPI(-5) gets UnexpectedError, not a network
     * code.
     */
    val code: Code = errorType
    /**
     * A null debugMessage becomes "", so message is never null.
     */
    val message: String = debugMessage ?: ""

    /** What a screen reported besides the message (e.g. its own error code), in its order. */
    var additionalInfo: List<String> = emptyList()
        /**
         * Only the vararg constructor writes it; every other result keeps the empty list.
         */
        private set

    /**
     * A call without extra strings resolves to the primary constructor. ResultAPI(-1, code, "m",
     * "a", "b") gives additionalInfo [a, b].
     */
    constructor(errorCode: Int, code: Code, message: String?, vararg additionalInfo: String) : this(errorCode, code, message) {
        this.additionalInfo = additionalInfo.toList()
    }

    /**
     * Any code but Success maps to STATE_ERROR. For example, ResultAPI(Code.IAPV4CancelPayment,
     * null) has errorCode -99 and message "", not the cancel code -6.
     */
    constructor(code: Code, message: String?) : this(if (code == Code.Success) STATE_SUCCESS else STATE_ERROR, code, message)

    /**
     * The code is chosen from errorCode: 0 gives Success, and ResultAPI(-5, "x") gives
     * UnexpectedError.
     */
    constructor(errorCode: Int, message: String?) : this(errorCode, if (errorCode == STATE_SUCCESS) Code.Success else Code.UnexpectedError, message)

    /**
     * Only errorCode counts. An errorCode of 0 with any code is a success, and Code.Success with a
     * nonzero errorCode is a failure.
     */
    val isSuccess: Boolean
        get() = errorCode == STATE_SUCCESS

    val isFailure: Boolean
        get() = !isSuccess

    /**
     * The code goes out both by name and by number, and additionalInfo is left out. ResultAPI()
     * gives {"errorCode":0,"code":"Success","codeValue":0,"message":""}.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("errorCode", errorCode)
        .put("code", code.name)
        .put("codeValue", code.value)
        .put("message", message)

    /** The whole result on one line, for logs. */
    val debugMessage: String
        get() = toString()

    /**
     * additionalInfo appears only when it is non-empty. ResultAPI() prints ResultAPI(errorCode=0,
     * code=Success, message=).
     */
    override fun toString(): String =
        "ResultAPI(errorCode=$errorCode, code=$code, message=$message" + (if (additionalInfo.isEmpty()) ")" else ", additionalInfo=$additionalInfo)")

    /**
     * Values are grouped in thousands by area: 1xxx Auth, 2xxx AuthV4, 3xxx Common, 4xxx IAPV4,
     * 5xxx PlatformHelper, 6xxx Social and 8xxx Promotion. Declaration order is not numeric order,
     * since RefundUser 1008 and PlatformHelperNotSupported 5002 sit near the end. So ordinal does
     * not follow value, and finding an entry by number means searching on value.
     */
    enum class Code(val value: Int) {
        AuthAgreementFail_DoExit(1001),
        AuthCanceled(1002),
        AuthHIVESocialLoginCancelled(1003),
        AuthInProgressInitialize(1004),
        AuthInProgressLoginLogout(1005),
        AuthInvalidAccountSession(1006),
        AuthInvalidConfigurationXml(1007),
        AuthInvalidParamLoginType(1009),
        AuthInvalidParamSessionKey(1010),
        AuthInvalidParamVID(1011),
        AuthInvalidSelectedAccountURL(1012),
        AuthInvalidSelectedVID(1013),
        AuthInvalidServerResponse(1014),
        AuthInvalidUser(1015),
        AuthJsonException(1016),
        AuthMaintenanceActionDefault_DoExit(1017),
        AuthMaintenanceActionDone(1018),
        AuthMaintenanceActionExit_DoExit(1019),
        AuthMaintenanceActionOpenURL_DoExit(1020),
        AuthMaintenanceTimeover_DoExit(1021),
        AuthNetworkErrorCheckMaintenance(1022),
        AuthNetworkErrorGuestLogin(1023),
        AuthNetworkErrorLoginCenterLogin(1024),
        AuthNetworkErrorLoginCenterSignOut(1025),
        AuthNetworkErrorRequestAdultConfirm(1026),
        AuthNetworkErrorShowLoginSelection(1027),
        AuthNotInitialized(1028),
        AuthOnRunningV4(1029),
        AuthResponseFailCheckMaintenance(1030),
        AuthServerResponseNotSuccessful(1031),
        AuthUserCanceled(1032),
        AuthUserInBlacklist(1033),
        AuthUserInBlacklistActionDefault_DoExit(1034),
        AuthUserInBlacklistActionDone(1035),
        AuthUserInBlacklistActionExit_DoExit(1036),
        AuthUserInBlacklistActionOpenURL_DoExit(1037),
        AuthUserInBlacklistTimeover_DoExit(1038),
        AuthV4ActivityResultError(2001),
        AuthV4AlreadyAuthorized(2002),
        AuthV4CancelDialog(2003),
        AuthV4ConflictPlayer(2004),
        AuthV4GoogleNeedSignIn(2005),
        AuthV4GoogleNotSupported(2006),
        AuthV4GoogleResponseFailAchievementsIncrement(2007),
        AuthV4GoogleResponseFailAchievementsReveal(2008),
        AuthV4GoogleResponseFailAchievementsUnlock(2009),
        AuthV4GoogleResponseFailLeaderboardsSubmitScore(2010),
        AuthV4GoogleResponseFailLogin(2011),
        AuthV4GoogleResponseFailLogout(2012),
        AuthV4GoogleResponseFailShowAchievements(2013),
        AuthV4GoogleResponseFailShowLeaderboards(2014),
        AuthV4HelperImplifiedLoginFail(2015),
        AuthV4InProgress(2016),
        AuthV4InProgressSignIn(2017),
        AuthV4InvalidCertification(2018),
        AuthV4InvalidConflictInfo(2019),
        AuthV4InvalidParam(2020),
        AuthV4InvalidParamPlayerID(2021),
        AuthV4InvalidPlayeridList(2022),
        AuthV4InvalidProviderType(2023),
        AuthV4InvalidResponseData(2024),
        AuthV4InvalidSavedPlayerInfo(2025),
        AuthV4InvalidSession(2026),
        AuthV4JsonException(2027),
        AuthV4MaintenanceActionDefault_DoExit(2028),
        AuthV4MaintenanceActionExit_DoExit(2029),
        AuthV4MaintenanceActionOpenURL_DoExit(2030),
        AuthV4MaintenanceTimeover_DoExit(2031),
        AuthV4NeedSignIn(2032),
        AuthV4NetworkError(2033),
        AuthV4NotInitialized(2034),
        AuthV4NotSupportedProviderType(2035),
        AuthV4ProviderAlreadyConnected(2036),
        AuthV4ProviderAlreadyDisconnected(2037),
        AuthV4ProviderMissingKey(2038),
        AuthV4ProviderNotSupportGetFriends(2039),
        AuthV4ProviderNotSupportedMyInquiry(2040),
        AuthV4ServerResponseError(2041),
        AuthV4ServiceShutdown(2042),
        AuthV4SessionExist(2043),
        AuthV4SessionNotExist(2044),
        AuthV4SigninFirst(2045),
        AuthV4SkipPermissionView(2046),
        AuthV4UnexpectedError(2047),
        AuthV4UserInBlacklist(2048),
        AuthV4WebviewDialogError(2049),
        AuthV4WebviewError(2050),
        CommonLibraryMissing(3001),
        CommonUnknown(3002),
        IAPV4CancelPayment(4001),
        IAPV4EmptyMarketList(4002),
        IAPV4EmptyParamMarketPID(4003),
        IAPV4EmptyProductList(4004),
        IAPV4FailMarketConnect(4005),
        IAPV4FailPayment(4006),
        IAPV4FailToRestore(4007),
        IAPV4InProgressPurchasing(4008),
        IAPV4InProgressRestoring(4009),
        IAPV4NeedRestore(4010),
        IAPV4NetworkError(4011),
        IAPV4NothingToRestore(4012),
        IAPV4OneStoreFinishFail(4013),
        IAPV4OneStoreProductNotExist(4014),
        IAPV4ResponseError(4015),
        IAPV4ServerResponseError(4016),
        IAPV4NotSupportedMarket(4017),
        PlatformHelperInvalidParam(5001),
        PromotionAlreadyShowing(8001),
        PromotionInvalidParameter(8002),
        PromotionNetworkError(8003),
        PromotionNotInitialized(8004),
        PromotionServerResponseError(8005),
        PlatformHelperNotSupported(5002),
        RealNameVerification(7000),
        RefundUser(1008),
        SocialGoogleCancelConnect(6001),
        SocialHIVESocialDialogClosed(6002),
        SocialInvalidParam(6003),
        SocialResponseFailDismissDialog(6004),
        Success(0),
        UnexpectedError(9999)
    }

    companion object {
        /**
         * These are the only two error codes the constructors pick themselves; every other
         * errorCode comes from the caller.
         */
        const val STATE_SUCCESS = 0
        const val STATE_ERROR = -99
    }
}
