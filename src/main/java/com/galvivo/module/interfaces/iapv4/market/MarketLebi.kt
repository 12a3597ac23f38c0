package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule

/** The Lebi market module: the wallet the platform server keeps for each player. */
interface MarketLebi : HiveModule
