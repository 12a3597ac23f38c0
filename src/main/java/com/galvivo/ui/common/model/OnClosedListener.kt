package com.galvivo.ui.common.model

/** Told when the player closes a full-screen view. */
fun interface OnClosedListener {
    fun onClosed()
}
