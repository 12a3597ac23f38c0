package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule

/** The remote push module over Firebase Cloud Messaging. */
interface GoogleFcm : HiveModule
