// Plays one view through HerculesAdapter, doing the part of the app that hosts it and of the device.
package com.npaw.hercules.example

import android.media.tv.TvInputManager
import android.net.Uri
import com.npaw.analytics.video.VideoAdapter
import com.npaw.hercules.HerculesAdapter
import com.sagemcom.view.VodView

fun main() {
    val player = VodView().apply {
        version = "2.1"
        currentDuration = 3_600_000
        bitrate.average = 4_500_000
        width = 1920
        height = 1080
    }
    val adapter = HerculesAdapter(player)
    // Setting the view's adapter also makes the view the adapter's videoAdapter. Without it, fired
    // events are dropped and nothing is printed.
    VideoAdapter().adapter = adapter
    val appListener = object : VodView.StbInputCallback() {
        override fun onTuned(inputId: String, channelUri: Uri) = println("[app] onTuned $inputId $channelUri")
        override fun onPlaybackStateChanged(state: Int) = println("[app] onPlaybackStateChanged $state")
        override fun onSpeedChanged(speed: Float) = println("[app] onSpeedChanged $speed")
        override fun onPlayerError(code: Int) = println("[app] onPlayerError $code")
        override fun onVideoUnavailable(inputId: String?, reason: Int) = println("[app] onVideoUnavailable $inputId $reason")
        override fun onVideoAvailable(inputId: String?) = println("[app] onVideoAvailable $inputId")
    }
    // The app's listener goes to the adapter, not to the player. The adapter keeps its own
    // callback on the player and passes handled events on to this listener.
    adapter.stbInputCallback = appListener

    // The device delivers its events through the callback that the player holds.
    val device = player.callback!!
    device.onTuned("hdmi1", Uri.parse("dvb://233a.1004.1044"))
    device.onPlaybackStateChanged(2)
    player.currentPosition = 1_500
    // Waits at most 40 × 50 ms = 2 s for polling to fire join once the playhead has moved to 1_500
    // ms. After the join, the remaining turns of the loop don't sleep.
    repeat(40) { if (!adapter.flagsState.isJoined) Thread.sleep(50) }
    device.onPlaybackStateChanged(3)
    // Speed 0 then 1 gives pause and resume. 4 then 1 gives seekBegin and seekEnd, with the
    // playhead moved to 90_500 ms in between, so the view prints seekEnd at 90.5 s.
    device.onSpeedChanged(0f)
    device.onSpeedChanged(1f)
    device.onSpeedChanged(4f)
    player.currentPosition = 90_500
    device.onSpeedChanged(1f)
    device.onPlayerError(2001)
    device.onPlayerError(1234)
    device.onVideoUnavailable("hdmi1", TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING)
    device.onVideoAvailable("hdmi1")

    println("player: ${adapter.playerName} ${adapter.playerVersion}, adapter ${adapter.adapterVersion}")
    println("resource: ${adapter.resource}, play rate ${adapter.playRate}")
    println("playhead ${adapter.playhead} s of ${adapter.duration} s, bitrate ${adapter.bitrate}, rendition ${adapter.rendition}")

    // Ends the view with a stop. unregisterListeners then hands the player's callback back to the
    // app listener.
    device.onPlaybackStateChanged(4)
    adapter.unregisterListeners()
    println("the player holds the app listener again: ${player.callback === appListener}")
}
