// Stand-in for the analytics SDK's player adapter base. Each fire method passes on only the events
// that the view's state allows, to the analytics side (videoAdapter), which prints them.
package com.npaw.analytics.video.player

import com.npaw.analytics.video.FlagsState
import com.npaw.analytics.video.VideoAdapter

abstract class PlayerAdapter<T>(player: T) : PlayerGetters {

    var player: T? = player
    var flagsState = FlagsState()
        private set
    var videoAdapter: VideoAdapter? = null

    open fun registerListeners() {}

    open fun unregisterListeners() {}

    open fun fireStart(params: MutableMap<String, String>? = null) =
        send("start", !flagsState.isStarted, params) { flagsState.isStarted = true }

    open fun fireJoin() = send("join", flagsState.isStarted && !flagsState.isJoined) { flagsState.isJoined = true }

    open fun firePause() = send("pause", flagsState.isJoined && !flagsState.isPaused) { flagsState.isPaused = true }

    open fun fireResume() = send("resume", flagsState.isPaused) { flagsState.isPaused = false }

    open fun fireSeekBegin() = send("seekBegin", flagsState.isStarted && !flagsState.isSeeking) { flagsState.isSeeking = true }

    open fun fireSeekEnd() = send("seekEnd", flagsState.isSeeking) { flagsState.isSeeking = false }

    open fun fireBufferBegin() = send("bufferBegin", flagsState.isStarted && !flagsState.isBuffering) { flagsState.isBuffering = true }

    open fun fireBufferEnd() = send("bufferEnd", flagsState.isBuffering) { flagsState.isBuffering = false }

    /** Ends the view and clears every flag. */
    open fun fireStop(params: MutableMap<String, String>? = null) =
        send("stop", flagsState.isStarted, params) { flagsState = FlagsState() }

    open fun fireError(code: String?, msg: String?, errorMsg: String? = null) =
        send("error", true, mapOf("code" to code, "msg" to msg, "errorMsg" to errorMsg)) {}

    /** An error that ends the view: the error, then a stop. */
    open fun fireFatalError(code: String?, msg: String?, errorMsg: String?) {
        fireError(code, msg, errorMsg)
        fireStop()
    }

    /** Passes the event on when the state allows it, after [change] has updated the state. */
    private fun send(event: String, allowed: Boolean, params: Map<String, String?>? = null, change: () -> Unit) {
        if (!allowed) return
        change()
        videoAdapter?.onEvent(event, params.orEmpty())
    }
}
