/*
 * Supplies time sources behind one now() interface: wall-clock milliseconds, elapsed milliseconds
 * since boot, and a manually held value. The first two are shared singletons handed out by
 * ClockFactory.
 */
package com.kakao.adfit.support

import android.os.SystemClock

internal interface Clock {
    fun now(): Long

    class WallClock private constructor() : Clock {
        override fun now(): Long = System.currentTimeMillis()

        companion object {
            val instance = WallClock()
        }
    }

    class ElapsedClock private constructor() : Clock {
        /**
         * elapsedRealtime keeps counting through deep sleep and ignores changes to the system
         * clock, which suits measuring intervals.
         */
        override fun now(): Long = SystemClock.elapsedRealtime()

        companion object {
            val instance = ElapsedClock()
        }
    }

    class ManualClock : Clock {
        private var time: Long = 0L

        override fun now(): Long = time
    }

    class ClockFactory private constructor() {

        private val manualClock = lazy {
            ManualClock()
        }

        fun wallClock(): Clock {
            return WallClock.instance
        }

        fun elapsedClock(): Clock {
            return ElapsedClock.instance
        }

        companion object {
            val instance = ClockFactory()
        }
    }

    companion object {
        val factory: ClockFactory
            get() = ClockFactory.instance
    }
}
