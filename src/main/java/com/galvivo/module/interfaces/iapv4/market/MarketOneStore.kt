package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule

/** The OneStore market module. */
interface MarketOneStore : HiveModule
