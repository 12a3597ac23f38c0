package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.Referrer

/**
 * [initialize] 중 referrer API 호출 성공시 전송 여부를 property 에 기록
 *
 */
internal object AuthImplInitializeClosure6 : (Referrer) -> Unit {
    override fun invoke(referrer: Referrer) {
        // The flag is only written on success. A failed call leaves it unset, so the referrer is
        // sent again on a later initialize.
        if (referrer.response.isSuccess) {
            LoggerImpl.i(Auth.TAG, "[initialize] Call referrer API success")
            Property.INSTANCE
                .setValue("auth.is_sent_referrer", "true") // Referrer 정보 받았을때 property에 기록
            // Properties are written immediately so the flag persists across restarts.
            Property.INSTANCE.writeProperties()
        }
    }
}
