package com.galvivo

/** The social services a game can connect the player's account to. */
object SocialV4 {
    enum class ProviderType(val value: String) {
        FACEBOOK("FACEBOOK"),
        GOOGLE("GOOGLE"),
        QQ("QQ"),
        HUAWEI("HUAWEI"),
        XIAOMI("XIAOMI"),
        VIVO("VIVO"),
        OPPO("OPPO"),
        GOOGLE_PLAY_GAMES("GOOGLE_PLAY_GAMES")
    }
}
