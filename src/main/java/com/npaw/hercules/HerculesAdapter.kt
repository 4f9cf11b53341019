/*
 * Turns notifications from a VodView player into analytics events for the PlayerAdapter base
 * class. A private callback is installed on the player. It maps playback-state, speed, seek,
 * video-availability and error notifications to fire* lifecycle calls, then passes every
 * notification on to an optional client callback held in stbInputCallback. The getter overrides
 * read position, duration, speed and bitrate from the player, converting milliseconds to seconds,
 * and fall back to the base adapter when the player gives nothing. A polling join timer is created
 * when listeners are registered and started by fireStart. Stopping clears the per-view fields, and
 * unregistering hands the player back to the client callback.
 */
package com.npaw.hercules

import android.annotation.TargetApi
import android.media.tv.AitInfo
import android.media.tv.TvContentRating
import android.media.tv.TvInputManager
import android.media.tv.TvTrackInfo
import android.net.Uri
import android.os.Build
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.PlayerAdapter
import com.npaw.core.util.StringUtil
import com.npaw.core.util.Timer
import com.npaw.shared.extensions.Log
import com.sagemcom.view.VodView

/**
 * Constructing the adapter replaces the player's callback at once through the init block. A client
 * that wants notifications should set stbInputCallback, since every override ends by forwarding to
 * it.
 */
class HerculesAdapter(player: VodView) : PlayerAdapter<VodView>(player) {

    /**
     * Set while the speed is neither 1 nor 0, for example 2.0 or -4.0. The next return to speed 1
     * turns the whole trick-play span into one seek begin/end pair and clears the flag.
     */
    var isTimeShifting = false
    /**
     * Null until registerListeners creates it and null again after unregisterListeners, so every
     * use goes through a safe call.
     */
    private var joinTimer: Timer? = null
    /**
     * Receives each player notification after the adapter has reacted to it. unregisterListeners
     * also puts it back on the player as its direct callback.
     */
    var stbInputCallback: VodView.StbInputCallback? = null
    /**
     * Threshold in seconds that the playhead must exceed before the join timer reports join. reset
     * puts it back to 0.0 on stop.
     */
    private var startPlayhead = 0.0
    /**
     * Channel URI recorded by onTuned and returned by getResource. It is cleared on stop, so a
     * later view falls back to the base resource until it is tuned again.
     */
    var uri: String? = null

    /**
     * The timer starts only after the base start, so join polling begins once a view exists. State
     * 2 calls fireStart on every occurrence, so start can reach a timer that is already running.
     */
    override fun fireStart(params: MutableMap<String, String>?) {
        super.fireStart(params)
        joinTimer?.start()
    }

    /**
     * All overrides forward the same arguments to stbInputCallback last, so the client sees each
     * event after the adapter's own reaction. Those from onPlaybackStateChanged through onError
     * call the superclass handler first.
     */
    private val adapterCallbackTvView = object : VodView.StbInputCallback() {

        override fun onPlaybackStateChanged(state: Int) {
            super.onPlaybackStateChanged(state)
            // Example: state 2 then 3 gives start, buffer begin, then join and a timer stop
            // (because the view is started), then buffer end. A state 3 with no prior start gives
            // start and buffer end only. State 4 stops the view, and any other value is only
            // logged and forwarded.
            when (state) {
                2 -> {
                    fireStart()
                    fireBufferBegin()
                }
                3 -> {
                    // Join is reported here only when a start already happened. Otherwise the
                    // start is fired and the join timer is left to report join once the playhead
                    // moves.
                    if (flagsState.isStarted) {
                        fireJoin()
                        joinTimer?.stop()
                    } else {
                        fireStart()
                    }
                    // Runs in both branches, closing the buffer that state 2 opened.
                    fireBufferEnd()
                }
                4 -> {
                    fireStop()
                }
            }
            Log.analytics.debug("onPlaybackStateChanged - state: $state")
            stbInputCallback?.onPlaybackStateChanged(state)
        }

        override fun onModeChanged(mode: Int) {
            super.onModeChanged(mode)
            Log.analytics.debug("onModeChanged - mode: $mode")
            stbInputCallback?.onModeChanged(mode)
        }

        override fun onDurationChanged(duration: Long) {
            super.onDurationChanged(duration)
            Log.analytics.debug("onDurationChanged - duration: $duration")
            stbInputCallback?.onDurationChanged(duration)
        }

        override fun onPositionChanged(position: Long) {
            super.onPositionChanged(position)
            Log.analytics.debug("onPositionChanged - position: $position")
            stbInputCallback?.onPositionChanged(position)
        }

        override fun onSpeedChanged(speed: Float) {
            super.onSpeedChanged(speed)
            Log.analytics.debug("onSpeedChanged - speed: $speed")
            // The match is exact on the float. Speed 1.0 ends any time shift and resumes if
            // paused, 0 pauses, and any other speed, including 0.5, only marks time shifting
            // without firing an event.
            when (speed) {
                1.0f -> {
                    if (isTimeShifting) {
                        isTimeShifting = false
                        // Begin and end are fired back to back, so the trick-play period appears
                        // as a single seek at the moment normal speed returns.
                        fireSeekBegin()
                        fireSeekEnd()
                    }
                    // Resume is fired only from a paused state, so repeated speed-1 notifications
                    // during normal play fire nothing.
                    if (flagsState.isPaused) {
                        fireResume()
                    }
                }
                0f -> {
                    firePause()
                }
                else -> {
                    isTimeShifting = true
                }
            }
            stbInputCallback?.onSpeedChanged(speed)
        }

        override fun onSeekDone(position: Long) {
            super.onSeekDone(position)
            Log.analytics.debug("onSeekDone - position: $position")
            // Closes any seek opened by the time-shift path or by the base adapter.
            fireSeekEnd()
            stbInputCallback?.onSeekDone(position)
        }

        override fun onTimeShiftChanged(timeShift: Boolean) {
            super.onTimeShiftChanged(timeShift)
            Log.analytics.debug("onTimeShiftChanged - timeShift: $timeShift")
            stbInputCallback?.onTimeShiftChanged(timeShift)
        }

        override fun onTtxChanged(ttx: Boolean) {
            super.onTtxChanged(ttx)
            Log.analytics.debug("onTtxChanged - ttx: $ttx")
            stbInputCallback?.onTtxChanged(ttx)
        }

        override fun onPlayerError(errorCode: Int) {
            super.onPlayerError(errorCode)
            Log.analytics.debug("onPlayerError - errorCode: $errorCode")
            // Known codes are turned into the names below. Any other code yields a null message,
            // while the numeric code is still sent as a string, for example code "7" with no
            // message.
            val message = when (errorCode) {
                1000 -> "ERROR_CODE_UNSPECIFIED"
                1001 -> "ERROR_CODE_REMOTE_ERROR"
                1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                1003 -> "ERROR_CODE_TIMEOUT"
                1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"

                2000 -> "ERROR_CODE_IO_UNSPECIFIED"
                2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                2006 -> "ERROR_CODE_IO_NO_PERMISSION"
                2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"

                3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"

                4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
                4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
                4003 -> "ERROR_CODE_DECODING_FAILED"
                4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"


                5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"

                6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
                6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
                6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"
                1000000 -> "CUSTOM_ERROR_CODE_BASE"
                else -> null
            }
            // Reported through fireError, not fireFatalError, so unlike the video-unavailable CAS
            // reasons this does not go through the fatal path.
            fireError(code = errorCode.toString(), msg = message)
            stbInputCallback?.onPlayerError(errorCode)
        }

        override fun onBackToLive() {
            super.onBackToLive()
            Log.analytics.debug("onBackToLive - ")
            stbInputCallback?.onBackToLive()
        }

        override fun onBackToPlay() {
            super.onBackToPlay()
            Log.analytics.debug("onBackToPlay -")
            stbInputCallback?.onBackToPlay()
        }

        override fun onCasStatus(status: Int) {
            super.onCasStatus(status)
            Log.analytics.debug("onCasStatus - status: $status")
            stbInputCallback?.onCasStatus(status)
        }

        override fun onError() {
            super.onError()
            Log.analytics.debug("onError - ")
            stbInputCallback?.onError()
        }

        // This and the overrides after it call no superclass handler. Only the ones shown here
        // fire analytics events; the rest just log and forward.
        override fun onChannelRetuned(inputId: String?, channelUri: Uri?) {
            Log.analytics.debug("onChannelRetuned - inputId:$inputId, channelUri:$channelUri")
            stbInputCallback?.onChannelRetuned(inputId, channelUri)
        }

        override fun onTracksChanged(inputId: String?, tracks: MutableList<TvTrackInfo>?) {
            // Logs only the track ids, not whole TvTrackInfo objects.
            Log.analytics.debug(
                "onTracksChanged - inputId:$inputId, tracks:${
                    tracks?.map {
                        it.id
                    }
                }"
            )
            stbInputCallback?.onTracksChanged(inputId, tracks)
        }

        override fun onTrackSelected(inputId: String?, type: Int, trackId: String?) {
            // An unknown track type logs an empty name. Selecting a track fires no event here.
            val message = when (type) {
                TvTrackInfo.TYPE_AUDIO -> "TYPE_AUDIO"
                TvTrackInfo.TYPE_VIDEO -> "TYPE_VIDEO"
                TvTrackInfo.TYPE_SUBTITLE -> "TYPE_SUBTITLE"
                else -> ""
            }
            Log.analytics.debug("onTrackSelected - inputId:$inputId, type:$type -> $message, trackId:$trackId - if type VIDEO #fireStart() ")
            stbInputCallback?.onTrackSelected(inputId, type, trackId)
        }

        override fun onVideoSizeChanged(inputId: String?, width: Int, height: Int) {
            Log.analytics.debug("onVideoSizeChanged - inputId:$inputId, width:$width, height:$height")
            stbInputCallback?.onVideoSizeChanged(inputId, width, height)
        }

        override fun onVideoAvailable(inputId: String?) {
            Log.analytics.debug("onVideoAvailable - inputId:$inputId")
            // Video coming back closes both an open seek and an open buffer, so a stall that ends
            // with video resuming is always closed.
            fireSeekEnd()
            fireBufferEnd()
            stbInputCallback?.onVideoAvailable(inputId)
        }

        override fun onVideoUnavailable(inputId: String?, reason: Int) {
            var message = ""
            // Only buffering, an unknown reason and the reasons that raise a fatal error change
            // analytics state. Tuning, weak signal and audio-only are only logged, and a reason
            // not listed leaves message empty. Example: reason
            // VIDEO_UNAVAILABLE_REASON_CAS_NO_CARD logs its name and fires a fatal error whose
            // code is that reason's number as a string.
            when (reason) {
                TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN -> {
                    message = "VIDEO_UNAVAILABLE_REASON_UNKNOWN"
                    // An unknown reason is treated as the end of the view, which also runs reset
                    // through fireStop.
                    fireStop()
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING -> {
                    message = "VIDEO_UNAVAILABLE_REASON_TUNING"
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL -> {
                    message = "VIDEO_UNAVAILABLE_REASON_WEAK_SIGNAL"
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING -> {
                    // While a seek is open, buffering is not reported, so a seek's stall is not
                    // also counted as a buffer.
                    if (!flagsState.isSeeking) {
                        fireBufferBegin()
                    }
                    message = "VIDEO_UNAVAILABLE_REASON_BUFFERING"
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY -> {
                    message = "VIDEO_UNAVAILABLE_REASON_AUDIO_ONLY"
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_INSUFFICIENT_RESOURCE -> {
                    message = "VIDEO_UNAVAILABLE_REASON_INSUFFICIENT_RESOURCE"
                    // Insufficient resources and each of the CAS reasons below end in the same
                    // fatal error. Its code is the reason number, its msg the reason name, and
                    // errorMsg carries the input id.
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_INSUFFICIENT_OUTPUT_PROTECTION -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_INSUFFICIENT_OUTPUT_PROTECTION"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_PVR_RECORDING_NOT_ALLOWED -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_PVR_RECORDING_NOT_ALLOWED"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_LICENSE_EXPIRED -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_LICENSE_EXPIRED"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_NEED_ACTIVATION -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_NEED_ACTIVATION"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_NEED_PAIRING -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_NEED_PAIRING"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_NO_CARD -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_NO_CARD"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_CARD_MUTE -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_CARD_MUTE"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_CARD_INVALID -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_CARD_INVALID"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_BLACKOUT -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_BLACKOUT"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_REBOOTING -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_REBOOTING"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
                TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN -> {
                    message = "VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN"
                    fireFatalError(
                        code = reason.toString(),
                        msg = message,
                        errorMsg = "onVideoUnavailable for :$inputId"
                    )
                }
            }
            Log.analytics.debug("onVideoUnavailable - inputId:$inputId, reason:$message - $reason")

            stbInputCallback?.onVideoUnavailable(inputId, reason)
        }

        override fun onContentAllowed(inputId: String?) {
            Log.analytics.debug("onContentAllowed - inputId:$inputId")
            stbInputCallback?.onContentAllowed(inputId)
        }

        override fun onContentBlocked(inputId: String?, rating: TvContentRating?) {
            Log.analytics.debug("onContentBlocked - inputId:$inputId")
            stbInputCallback?.onContentBlocked(inputId, rating)
        }

        // TargetApi only silences the lint check for these constants and adds no runtime guard. An
        // unlisted status logs an empty name.
        @TargetApi(Build.VERSION_CODES.M)
        override fun onTimeShiftStatusChanged(inputId: String?, status: Int) {
            var message = ""
            when (status) {
                TvInputManager.TIME_SHIFT_STATUS_UNKNOWN -> {
                    message = "TIME_SHIFT_STATUS_UNKNOWN"
                }
                TvInputManager.TIME_SHIFT_STATUS_UNSUPPORTED -> {
                    message = "TIME_SHIFT_STATUS_UNSUPPORTED"
                }
                TvInputManager.TIME_SHIFT_STATUS_UNAVAILABLE -> {
                    message = "TIME_SHIFT_STATUS_UNAVAILABLE"
                }
                TvInputManager.TIME_SHIFT_STATUS_AVAILABLE -> {
                    message = "TIME_SHIFT_STATUS_AVAILABLE"
                }
            }
            Log.analytics.debug("onTimeShiftStatusChanged - inputId:$inputId, status:$message")
            stbInputCallback?.onTimeShiftStatusChanged(inputId, status)
        }

        // Logs only the AIT type and version fields before forwarding.
        @TargetApi(Build.VERSION_CODES.TIRAMISU)
        override fun onAitInfoUpdated(inputId: String, aitInfo: AitInfo) {
            Log.analytics.debug("onAitInfoUpdated - inputId:$inputId, aitInfo.type:${aitInfo.type}, aitInfo.version:${aitInfo.version}")
            stbInputCallback?.onAitInfoUpdated(inputId, aitInfo)
        }

        @TargetApi(Build.VERSION_CODES.TIRAMISU)
        override fun onSignalStrengthUpdated(inputId: String, strength: Int) {
            Log.analytics.debug("onSignalStrengthUpdated - inputId:$inputId, strength:$strength")
            stbInputCallback?.onSignalStrengthUpdated(inputId, strength)
        }

        @TargetApi(Build.VERSION_CODES.TIRAMISU)
        override fun onTuned(inputId: String, channelUri: Uri) {
            Log.analytics.debug("onTuned - inputId:$inputId, channelUri:$channelUri")
            // The tuned channel becomes the resource reported by getResource until the next stop
            // clears it.
            uri = channelUri.toString()
            stbInputCallback?.onTuned(inputId, channelUri)
        }

        override fun onConnectionFailed(inputId: String?) {
            Log.analytics.debug("onConnectionFailed - inputId:$inputId")
            // Any connection failure ends the view as fatal with a fixed code string. No retry
            // happens here.
            fireFatalError(
                code = "onConnectionFailed",
                msg = "This is invoked when an error occurred while establishing a connection to the underlying TV input.",
                errorMsg = "onConnectionFailed for inputId:$inputId"
            )
            stbInputCallback?.onConnectionFailed(inputId)
        }

        override fun onDisconnected(inputId: String?) {
            Log.analytics.debug("onDisconnected - inputId:$inputId")
            stbInputCallback?.onDisconnected(inputId)
        }
    }

    /**
     * Placed after adapterCallbackTvView because Kotlin runs initializers in declaration order. If
     * this block moved above that property, registerListeners would install a callback that is
     * still null.
     */
    init {
        registerListeners()
    }

    override fun registerListeners() {
        super.registerListeners()
        // The timer is created before the callback is installed, so a state change delivered right
        // after installation finds a timer for fireStart and fireJoin to use.
        joinTimer = createJoinTimer()
        player?.setCallback(adapterCallbackTvView)
    }

    override fun unregisterListeners() {
        super.unregisterListeners()
        // The timer is stopped before it is dropped, so no polling tick fires join after the
        // adapter detaches.
        joinTimer?.stop()
        joinTimer = null
        // Gives the player back the client's callback, or null if none was set, so the client
        // keeps receiving events without the adapter in between.
        player?.setCallback(stbInputCallback)
    }

    override fun fireStop(params: MutableMap<String, String>?) {
        super.fireStop(params)
        // Per-view state is cleared after the base stop, so the next view begins with no URI, a
        // start playhead of 0.0 and no time shift.
        reset()
    }

    private fun reset() {
        uri = null
        startPlayhead = 0.0
        isTimeShifting = false
    }

    override fun getPlayerName() = "Hercules"

    override fun getPlayerVersion(): String? {
        // Example: a player version "3.1" gives "Hercules-3.1". The interpolated string always
        // contains the name, so the fallback applies only when the player or its version is null.
        var version = player?.version?.let { "$playerName-$it" }
        if (version.isNullOrBlank()) {
            version = playerName
        }
        return version
    }

    override fun getAdapterVersion() = "7.3.9"

    override fun getResource(): String? {
        // Before any onTuned, or after a stop, this falls back to the base resource.
        return uri ?: super.getResource()
    }

    override fun getPlayRate(): Double? {
        // Reports the player's current speed as the play rate, so 0 while paused and values like
        // 2.0 during trick play.
        return player?.currentSpeed?.toDouble() ?: super.getPlayRate()
    }

    override fun getPlayhead(): Double? {
        // The player position is in milliseconds and is divided into seconds, for example 90500
        // gives 90.5. A null player defers to the base value.
        return player?.currentPosition?.div(1000.0) ?: super.getPlayhead()
    }

    override fun getDuration(): Double? {
        // Same milliseconds-to-seconds conversion as getPlayhead, for example 3600000 gives
        // 3600.0.
        return player?.currentDuration?.div(1000.0) ?: super.getDuration()
    }

    override fun getBitrate(): Long? {
        // A zero or negative average counts as no bitrate, so the base value is used instead of
        // reporting 0.
        val bitrateFromPlayer = player?.bitrate?.let {
            val total: Long = it.average
            if (total > 0) {
                total
            } else
                null
        }
        return bitrateFromPlayer ?: super.getBitrate()
    }

    override fun isLive(): Boolean {
        // Every view is reported as non-live, whatever the player is playing.
        return false
    }

    override fun getRendition(): String? {
        // Built from the player's width and height and from getBitrate, using 0.0 when no bitrate
        // is known. A null player gives a null rendition.
        return player?.let { StringUtil.rendition(it.width.toLong(), it.height.toLong(), (bitrate?.toDouble() ?: 0.0)) }
    }

    // Polls the playhead and reports join once it moves past the start position outside an ad break.
    private fun createJoinTimer(): Timer {

        // Ticks every 50 ms. If the video adapter or its flags are null, a tick does nothing.
        // Example: with startPlayhead 0.0, a playhead of 0.0 keeps polling and a playhead of 0.05
        // triggers joinAndStopTimer.
        return Timer(object : Timer.TimerEventListener {
            override fun onTimerEvent(delta: Long) {
                videoAdapter?.flagsState?.isAdBreakStarted?.let {
                    if (it.not()) {
                        // A null playhead counts the same as one that has not moved, so polling
                        // goes on.
                        playhead?.takeIf { play ->
                            play > startPlayhead
                        }?.let {
                            joinAndStopTimer()
                        }
                    }
                }
            }

        }, 50L)
    }

    private fun joinAndStopTimer() {
        // The timer stops in either branch. Join fires only for a started view that has not joined
        // yet, so a join already reported by playback state 3 is not sent twice.
        if (flagsState.isStarted && !flagsState.isJoined) {
            fireJoin()
            Log.analytics.debug("Detected join time at playhead: $playhead")
            joinTimer?.stop()
        } else {
            joinTimer?.stop()
        }
    }
}
