/*
 * Keys for the maps that modules return from getVersionInfo; each constant's value is its own name
 * spelled the same.
 */
package com.galvivo.module

/**
 * The names under which modules report their versions and those of the libraries they bring.
 */
object ModuleCheckName {
    /**
     * The Google review, update and Play Games modules return empty maps, so they report under
     * none of these keys.
     */
    const val appsflyer_Sdk = "appsflyer_Sdk"
    const val billing_Client = "billing_Client"
    const val firebase_Analytics = "firebase_Analytics"
    const val firebase_Messaging = "firebase_Messaging"
    const val hive_Analytics_AppsFlyer = "hive_Analytics_AppsFlyer"
    const val hive_Analytics_Firebase = "hive_Analytics_Firebase"
    const val hive_Authv4_Google_Signin = "hive_Authv4_Google_Signin"
    const val hive_Iapv4_Google = "hive_Iapv4_Google"
    const val hive_Iapv4_Onestore = "hive_Iapv4_Onestore"
    const val hive_Iapv4_Repayment = "hive_Iapv4_Repayment"
    const val hive_Push_Google_Fcm = "hive_Push_Google_Fcm"
    const val onestorecrop_Sdk = "onestorecrop_Sdk"
    const val play_Services_Auth = "play_Services_Auth"
}
