package com.galvivo.iapv4

/** A market module: it gives the market that IapV4Impl connects to. */
interface IapV4Module {
    fun getMarketModuleInstance(): BaseMarketAPI
}
