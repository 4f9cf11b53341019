// Stand-in for the analytics SDK's repeating timer. No Android Looper runs outside a device, so it
// ticks on a background thread until stopped.
package com.npaw.core.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {

    interface TimerEventListener {
        /** [delta] is the milliseconds since the previous tick. */
        fun onTimerEvent(delta: Long)
    }

    private var executor: ScheduledExecutorService? = null
    private var lastTick = 0L

    /** Starts ticking; a running timer stays the single one. */
    @Synchronized
    fun start() {
        if (executor != null) return
        lastTick = System.currentTimeMillis()
        executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "Timer").apply { isDaemon = true } }
            .apply { scheduleWithFixedDelay(::tick, intervalMs, intervalMs, TimeUnit.MILLISECONDS) }
    }

    /** Stops ticking; works from inside a tick too. */
    @Synchronized
    fun stop() {
        executor?.shutdown()
        executor = null
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        val delta = now - lastTick
        lastTick = now
        listener.onTimerEvent(delta)
    }
}
