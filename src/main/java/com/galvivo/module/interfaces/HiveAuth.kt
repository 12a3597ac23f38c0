package com.galvivo.module.interfaces

import com.galvivo.Auth

/** The account (v1) sign-in other modules start. */
interface HiveAuth {
    fun login(loginType: Auth.LoginType?, listener: Auth.AuthLoginListener?)
}
