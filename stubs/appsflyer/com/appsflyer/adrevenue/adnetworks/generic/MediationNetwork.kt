// Stand-in for AppsFlyer's ad revenue connector (com.appsflyer:adrevenue), which no registry serves:
// the mediation network the analytics provider names.
package com.appsflyer.adrevenue.adnetworks.generic

enum class MediationNetwork(val value: String) {
    customMediation("custom_mediation"),
}
