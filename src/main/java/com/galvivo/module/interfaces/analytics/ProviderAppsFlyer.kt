package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule

/** The AppsFlyer analytics provider module; AnalyticsModule finds it under this name. */
interface ProviderAppsFlyer : HiveModule
