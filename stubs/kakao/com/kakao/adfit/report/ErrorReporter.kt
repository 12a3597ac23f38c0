// Stand-in for Kakao AdFit's internal error reporter, which no registry serves: it logs what the
// SDK's support classes report once install() has run.
package com.kakao.adfit.report

import android.content.Context
import android.util.Log

internal object ErrorReporter {
    private var installed = false

    fun install(context: Context) {
        installed = true
    }

    fun report(t: Throwable) {
        if (installed) Log.e("AdFit", "reported error", t)
    }
}
