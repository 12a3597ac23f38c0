/*
 * Holds the string keys the auth layer uses to name its values, grouped as agreement,
 * device-check, player, offline and inquiry entries; every value starts with "authv4." so the keys
 * share one namespace.
 */
package com.galvivo.authv4

object AuthV4Keys {
    val DID = "authv4.did"

    /**
     * Terms-agreement state: the review link, the terms version, what was agreed, and whether it
     * was ever agreed or sent before login.
     */
    val AGREEMENT_REVIEW_URL = "authv4.agreement_review_url"
    val AGREEMENT_VERSION_TERMS = "authv4.agreement_version_terms"
    val AGREEMENT_AGREED_DATA = "authv4.agreement_agreed_data"
    val AGREEMENT_AGREED_EVER = "authv4.agreement_agreed_ever"
    val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4.agreement_is_sent_before_login"
    val AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement_sent_player_list"
    /**
     * The local copy of the agreement, tracked by version and by file name.
     */
    val AGREEMENT_LOCAL_VERSION = "authv4.agreement_local_ver"
    val AGREEMENT_LOCAL_FILE_NAME = "authv4.agreement_local_file"
    val PREPARE_DOWNLOAD_CHECK_APP_VERSION = "authv4.prepare_download_check_app_ver"
    val DOWNLOAD_CHECK_APP_VERSION = "authv4.download_check_app_ver"

    /**
     * Device-check fields, with one key for each reported attribute such as country, model, OS API
     * level or emulator flag.
     */
    val DEVICECHECK_COUNTRY = "authv4.devicecheck_country"
    val DEVICECHECK_LANGUAGE = "authv4.devicecheck_language"
    val DEVICECHECK_GAME_LANGUAGE = "authv4.devicecheck_game_language"
    val DEVICECHECK_DEVICE_MODEL = "authv4.devicecheck_device_model"
    val DEVICECHECK_OS_VERSION = "authv4.devicecheck_os_version"
    val DEVICECHECK_OS_API_LEVEL = "authv4.devicecheck_os_api_level"
    val DEVICECHECK_IS_ROOTING = "authv4.devicecheck_is_rooting"
    val DEVICECHECK_ADVERTISING_ID = "authv4.devicecheck_advertising_id"
    val DEVICECHECK_MAC = "authv4.devicecheck_mac"
    val DEVICECHECK_DEVICE_ID = "authv4.devicecheck_device_id"
    val DEVICECHECK_ANDROID_ID = "authv4.devicecheck_android_id"
    val DEVICECHECK_MDN = "authv4.devicecheck_mdn"
    val DEVICECHECK_EMULATOR = "authv4.devicecheck_emulator"
    val DEVICECHECK_ZONE = "authv4.devicecheck_zone"
    val DEVICECHECK_DID = "authv4.devicecheck_did"
    val DEVICECHECK_APP_VERSION = "authv4.devicecheck_app_version"

    /**
     * The constant is named for serialization, but its key text ends in "json", so callers should
     * use the constant rather than retyping the literal.
     */
    val PLAYER_INFO_SERIALIZE = "authv4.player_info_json"

    /**
     * Lookups match this exact string, which is spelled differently from the constant's name.
     */
    val IMPLICIT_SIGNED_IN_EVER = "authv4.implified_signed_in_ever"

    /***************** Offline ***************/
    // Offline provision metadata
    val OFFLINE_PROVISION_METADATA = "authv4.provision_metadata"
    /**
     * Offline sign-in data: the integration data and a flag that marks a finished sign-in.
     */
    val OFFLINE_PROVISION_INTEGRATION_DATA = "authv4.provision_integration_data"
    val OFFLINE_AUTHV4_SIGN_IN_FINISH = "authv4.sign_in_finish"

    /***************** Inquiry ***************/
    // The customer-center pages, written at setup
    val HIVE_INQUIRY_PEPPERMING_URL = "authv4.hive_inquiry_url"
    val HIVE_MY_INQUIRY_PEPPERMING_URL = "authv4.hive_my_inquiry_url"
    val HIVE_CHATBOT_INQUIRY_PEPPERMINT_URL = "authv4.hive_chatbot_inquiry_url"
}
