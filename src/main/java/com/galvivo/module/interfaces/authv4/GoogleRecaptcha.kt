package com.galvivo.module.interfaces.authv4

import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule

/** The module that proves a guest sign-in comes from a person (reCAPTCHA); it gives a token. */
interface GoogleRecaptcha : HiveModule {
    fun executeRecaptcha(callback: (ResultAPI, String?) -> Unit)
}
