package com.galvivo.module.interfaces.analytics

import com.galvivo.module.HiveModule

/** The Firebase analytics provider module; AnalyticsModule finds it under this name. */
interface ProviderFirebase : HiveModule
