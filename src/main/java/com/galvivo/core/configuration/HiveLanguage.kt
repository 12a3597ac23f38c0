package com.galvivo.core.configuration

/** The languages the SDK's screens are written in, by language code. */
enum class HiveLanguage(val value: String) {
    HIVELanguageDE("de"),
    HIVELanguageEN("en"),
    HIVELanguageES("es"),
    HIVELanguageFR("fr"),
    HIVELanguageID("id"),
    HIVELanguageIT("it"),
    HIVELanguageJA("ja"),
    HIVELanguageKO("ko"),
    HIVELanguagePT("pt"),
    HIVELanguageRU("ru"),
    HIVELanguageTH("th"),
    HIVELanguageTR("tr"),
    HIVELanguageVI("vi"),
    HIVELanguageZHS("zh-hans"),
    HIVELanguageZHT("zh-hant"),
    HIVELanguageAR("ar")
}
