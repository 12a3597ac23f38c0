package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule

/** The in-app purchase module (IAPV4), registered at start when the game has it. */
interface HiveIapV4 : HiveModule
