package com.galvivo.logger

import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.core.Logger

object LoggerImpl {

    /**
     * SDK Logger에 대한 리스너를 설정합니다.
     * 
     * @param listener 로그 이벤트를 수신할 콜백 함수
     * 
     * 전달 파라미터는 다음과 같습니다:
     * - LogType: 로그의 종류 (LogType.Verbose, LogType.Debug, LogType.Info, LogType.Warning, LogType.Error)
     * - String: 태그, 로그가 사용한 태그가 없으면 "Hive"로 지정됩니다.
     * - String: 메시지, 로그 내용과 어디에서 호출되었는지에 대한 정보가 담겨 있습니다.
     */
    fun setLoggerListener( listener : (com.galvivo.Logger.LogType, String, String) -> Unit ) {
        // Only one listener is kept at a time. The earlier one is removed from Logger first, so a
        // second call replaces it instead of stacking both.
        removeLoggerListener()

        // The core LogType is translated into the public com.galvivo.Logger.LogType. Core types not
        // listed here are dropped and never reach the listener.
        onLoggerListener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                when( type ) {
                    Logger.LogType.Verbose -> listener.invoke( com.galvivo.Logger.LogType.Verbose, tag, message )
                    Logger.LogType.Debug -> listener.invoke( com.galvivo.Logger.LogType.Debug, tag, message )
                    Logger.LogType.Info -> listener.invoke( com.galvivo.Logger.LogType.Info, tag, message )
                    Logger.LogType.Warning -> listener.invoke( com.galvivo.Logger.LogType.Warning, tag, message )
                    Logger.LogType.Error -> listener.invoke( com.galvivo.Logger.LogType.Error, tag, message )
                    else -> {}
                }
            }
        }

        Logger.addListener(onLoggerListener)
    }

    /**
     * Holds the wrapper registered with Logger, so the same instance can later be passed to
     * removeListener.
     */
    private var onLoggerListener: Logger.OnLoggerListener? = null

    fun removeLoggerListener() {
        // On the first call this may be null; it is passed to Logger.removeListener as is.
        Logger.removeListener(onLoggerListener)
        onLoggerListener = null
    }

    // ==================== 로그 레벨별 SDK 로그 출력 ====================

    /**
     * VERBOSE 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun vL(msg: String?) {
        vL(null, msg)
    }

    /**
     * VERBOSE 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun vL(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Verbose, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**
     * VERBOSE 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun vR(msg: String?) {
        vR(null, msg)
    }

    /**
     * VERBOSE 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun vR(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Verbose, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * VERBOSE 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun v(msg: String?) {
        v(null, msg)
    }

    /**
     * VERBOSE 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun v(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Verbose, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    /**
     * DEBUG 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun dL(msg: String?) {
        dL(null, msg)
    }

    /**
     * DEBUG 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun dL(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Debug, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**
     * DEBUG 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun dR(msg: String?) {
        dR(null, msg)
    }

    /**
     * DEBUG 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun dR(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Debug, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * DEBUG 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun d(msg: String?) {
        d(null, msg)
    }

    /**
     * DEBUG 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun d(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Debug, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    /**
     * INFO 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun iL(msg: String?) {
        iL(null, msg)
    }

    /**
     * INFO 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun iL(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Info, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**
     * INFO 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun iR(msg: String?) {
        iR(null, msg)
    }

    /**
     * INFO 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun iR(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Info, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * INFO 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun i(msg: String?) {
        i(null, msg)
    }

    /**
     * INFO 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun i(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Info, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    /**
     * WARNING 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun wL(msg: String?) {
        wL(null, msg)
    }

    /**
     * WARNING 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun wL(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Warning, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**
     * WARNING 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun wR(msg: String?) {
        wR(null, msg)
    }

    /**
     * WARNING 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun wR(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Warning, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * WARNING 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun w(msg: String?) {
        w(null, msg)
    }

    /**
     * WARNING 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun w(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Warning, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    /**
     * ERROR 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun eL(msg: String?) {
        eL(null, msg)
    }

    /**
     * ERROR 로그 출력
     *
     * 로컬 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun eL(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Error, tag, msg, HiveLogOutputTargetType.LocalOnly, true)
    }

    /**
     * ERROR 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun eR(msg: String?) {
        eR(null, msg)
    }

    /**
     * ERROR 로그 출력
     *
     * 서버 로그에만 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun eR(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Error, tag, msg, HiveLogOutputTargetType.RemoteOnly, true)
    }

    /**
     * ERROR 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param msg 로그 메시지
     */
    fun e(msg: String?) {
        e(null, msg)
    }

    /**
     * ERROR 로그 출력
     *
     * 서버 로그 및 로컬 로그에 출력됩니다.
     *
     * @param tag 사용자 태그 (선택)
     * @param msg 로그 메시지
     */
    fun e(tag: String?, msg: String?) {
        logBase(com.galvivo.Logger.LogType.Error, tag, msg, HiveLogOutputTargetType.Both, true)
    }

    // ==================== API 로그 출력 ====================

    /**
     * API 호출 로그 출력 (서버 로그 및 로컬 로그에 출력)
     *
     * @param tag 사용자 태그 (선택)
     * @param params API 호출 파라미터 로그
     * @return API 메소드 이름
     */
    fun apiCalledLog(tag: String?, params: String?): String {
        // Depth 2 skips this method and getCallMethodName, so the name is the method that called
        // apiCalledLog. Calling this from a helper wrapper would report the wrapper instead.
        val methodName = getCallMethodName(2)
        // A null params value is formatted as the text "null" by String.format.
        val message = String.format("\n[API_CALL] === %s ===\n%s\n\n", methodName, params)
        logBase("Trace", tag, message, HiveLogOutputTargetType.Both, true)
        return methodName
    }

    /**
     * API 리턴 로그 출력 (서버 로그 및 로컬 로그에 출력)
     *
     * @param tag 사용자 태그 (선택)
     * @param result API 리턴 결과 로그
     * @return API 메소드 이름
     */
    fun apiReturnLog(tag: String?, result: String?): String {
        // Like apiCalledLog, depth 2 names the caller of apiReturnLog, so it must be called
        // straight from the API method.
        val methodName = getCallMethodName(2)
        val message = String.format("\n[API_RET] === %s ===\n%s\n\n", methodName, result)
        logBase("Trace", tag, message, HiveLogOutputTargetType.Both, true)
        return methodName
    }

    /**
     * API 콜백 로그 출력 (서버 로그 및 로컬 로그에 출력)
     *
     * @param tag 사용자 태그 (선택)
     * @param apiName API 이름
     * @param result 콜백 결과 로그
     */
    fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        // Unlike the call and return logs, the API name is supplied by the caller here, because a
        // callback runs outside the API method's stack frame.
        val message = String.format("\n[API_CB] === %s ===\n%s\n\n", apiName, result)
        logBase("Trace", tag, message, HiveLogOutputTargetType.Both, true)
    }

    // ==================== 로그 레벨 설정 ====================

    /**
     * SDK 로컬 로그 레벨 설정
     */
    var logFilter: com.galvivo.Logger.LogFilter
        get() = com.galvivo.Logger.LogFilter.fromCoreLogFilter(Logger.logFilter)
        set(value) {
            // The public filter is converted to the core filter. The getter converts back, so both
            // directions must keep matching.
            Logger.logFilter = value.toCoreLogFilter()
        }

    // ==================== 호출 위치 정보 ====================

    /**
     * 메소드 이름 조회
     *
     * @param deep 호출 스택 깊이
     * @return 메소드 이름 (예: "MyClass.myMethod()")
     */
    @JvmStatic
    fun getCallMethodName(deep: Int): String {
        // Index 0 is this method itself, so deep 2 names the caller of the method that called it.
        // Example: from apiCalledLog, [0] is getCallMethodName, [1] is apiCalledLog and [2] is the
        // API method that logged.
        val elements = Throwable().fillInStackTrace().stackTrace
        // A frame at index deep exists only when the stack holds at least deep + 1 frames. With
        // fewer, a placeholder is returned instead of an out-of-range access.
        if (elements.size < deep + 1) {
            return "unknown.unknown()"
        }

        var className = elements[deep].className
        // Keeps only the simple class name. For "a.b.C" this gives "C", and for a name with no dot
        // lastIndexOf gives -1, so the whole name is kept.
        className = className.substring(className.lastIndexOf('.') + 1)
        return className + "." + elements[deep].methodName + "()"
    }

    /**
     * 호출 위치 정보 (클래스, 메소드, 소스 위치)
     *
     * @return 호출 위치 정보
     */
    fun getCallSourceInfo(): String {
        val elements = Throwable().fillInStackTrace().stackTrace
        val selfClassNames = arrayOf(
            com.galvivo.Logger::class.java.name,
            LoggerImpl::class.java.name
        )

        var element: StackTraceElement? = null
        // The first frame whose class is neither of the two logger classes is taken as the call
        // site. Frames of other SDK wrapper classes are not skipped, so a new wrapper would show
        // up as the source.
        for (e in elements) {
            if (e.className !in selfClassNames) {
                element = e
                break
            }
        }

        // The "\r at ...\n" form is appended to every message. If the whole stack is logger
        // frames, " [unknown]" is used instead.
        return element?.let { "\r at $it\n" } ?: " [unknown]"
    }

    // ==================== 내부 로그 출력 로직 ====================

    /**
     * SDK 로그 출력 내부 로직
     *
     * @param type 로그 타입
     * @param tag 사용자 태그
     * @param message 로그 메시지
     * @param targetType 로그 출력 대상 (로컬, 서버, 둘 다)
     * @param isSdkLog SDK 로그 여부 (서버 로그에 전달)
     */
    fun logBase(type: com.galvivo.Logger.LogType, tag: String?, message: String?, targetType: HiveLogOutputTargetType, isSdkLog: Boolean) {
        // type.name is used, so the enum constant names must stay "Verbose", "Debug", "Info",
        // "Warning" and "Error" to match the string branches below.
        logBase(type.name, tag, message, targetType, isSdkLog)
    }

    /**
     * SDK 로그 출력 내부 로직(문자열 로그 수준으로 구분)
     *
     * @param type 로그 타입
     * @param tag 사용자 태그
     * @param message 로그 메시지
     * @param targetType 로그 출력 대상 (로컬, 서버, 둘 다)
     * @param isSdkLog SDK 로그 여부 (서버 로그에 전달)
     */
    fun logBase(type: String, tag: String?, message: String?, targetType: HiveLogOutputTargetType, isSdkLog: Boolean) {
        // 태그 설정 (기본값: "Hive")
        val tagValue = tag.takeIf { !it.isNullOrBlank() } ?: "Hive"

        // 호출 위치 정보 포함
        val messageWithNote = (message ?: "(null)") + getCallSourceInfo()

        // 로컬 SDK 로그 출력 (리스너 처리는 core 레이어의 Logger에서 처리함)
        if (targetType == HiveLogOutputTargetType.LocalOnly || targetType == HiveLogOutputTargetType.Both) {
            // The type string must match these names exactly. Any other value prints nothing
            // locally, though the remote branch below still sends it as "V".
            when (type) {
                "Verbose" -> Logger.v(tagValue, messageWithNote)
                "Debug" -> Logger.d(tagValue, messageWithNote)
                "Info" -> Logger.i(tagValue, messageWithNote)
                "Warning" -> Logger.w(tagValue, messageWithNote)
                "Error" -> Logger.e(tagValue, messageWithNote)
                "Trace" -> Logger.i("T/$tagValue", messageWithNote)
            }
        }

        // 원격 SDK 로그 출력
        if (targetType == HiveLogOutputTargetType.RemoteOnly || targetType == HiveLogOutputTargetType.Both) {
            // isSdkLog is passed straight to RemoteLoggerV2. Every caller in this object passes
            // true.
            RemoteLoggerV2.log(toRemoteLoggerType(type), tagValue, messageWithNote, isSdkLog)
        }
    }

    /**
     * Maps level names to the single-letter codes used by RemoteLoggerV2.
     */
    private fun toRemoteLoggerType(logType: String): String {
        // Unknown type strings fall back to "V" instead of failing, so a mistyped level is still
        // sent remotely as Verbose.
        return when (logType) {
            "Verbose" -> "V"
            "Debug" -> "D"
            "Info" -> "I"
            "Warning" -> "W"
            "Error" -> "E"
            "Trace" -> "T"
            else -> "V"
        }
    }

    // ==================== 내부 열거형 ====================
    enum class HiveLogOutputTargetType(val value: String) {
        /**
         * The value strings equal the constant names. Only the constants themselves are compared
         * in this object.
         */
        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both")
    }
}
