/*
 * Checks HerculesAdapter against the stub player and stub view under Robolectric. Each test plays
 * the device by calling whatever callback the adapter has installed on the VodView. It then
 * compares the event names, or the full events, that the VideoAdapter recorded in order. setUp
 * links a fresh adapter to the view and gives it the app listener. tearDown calls
 * unregisterListeners, which hands the player's callback back.
 */
package com.npaw.hercules

import android.media.tv.TvInputManager
import android.net.Uri
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.VideoAdapter.Event
import com.sagemcom.view.VodView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HerculesAdapterTest {

    private val player = VodView()
    private val view = VideoAdapter()
    /**
     * Only the two callbacks that the app object overrides land here, in call order, so forwarding
     * can be checked.
     */
    private val received = mutableListOf<String>()
    private val app = object : VodView.StbInputCallback() {
        override fun onPlayerError(code: Int) {
            received += "onPlayerError $code"
        }

        override fun onVideoUnavailable(inputId: String?, reason: Int) {
            received += "onVideoUnavailable $inputId $reason"
        }
    }
    private lateinit var adapter: HerculesAdapter
    /**
     * A getter, so the callback is read from the player on every use. After unregisterListeners
     * this is the app listener.
     */
    private val device get() = player.callback!!

    @Before
    fun setUp() {
        adapter = HerculesAdapter(player)
        view.adapter = adapter
        adapter.stbInputCallback = app
    }

    @After
    fun tearDown() = adapter.unregisterListeners()

    private fun names() = view.events.map { it.name }

    /** Waits at most [ms] for [condition]; returns whether it came true. */
    private fun waitFor(ms: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
        return condition()
    }

    /**
     * States 2 then 3 give start, bufferBegin, join and bufferEnd. Clearing the events then leaves
     * each test only its own events.
     */
    private fun joined() {
        device.onPlaybackStateChanged(2)
        device.onPlaybackStateChanged(3)
        view.events.clear()
    }

    @Test
    fun attachTakesThePlayerCallbackAndDetachHandsItBack() {
        // The adapter has put its own callback on the player, not the app's.
        assertNotSame(app, player.callback)
        device.onPlaybackStateChanged(2)
        adapter.unregisterListeners()
        assertSame(app, player.callback)
        // The playhead moves only after detaching, so a join could come only from polling that
        // still runs. The test expects none within 300 ms.
        player.currentPosition = 1_000
        assertFalse(waitFor(300) { "join" in names() })
    }

    @Test
    fun handledCallbacksReachTheAppListener() {
        device.onPlayerError(2001)
        device.onVideoUnavailable("in", TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING)
        assertEquals(listOf("onPlayerError 2001", "onVideoUnavailable in 3"), received)
    }

    @Test
    fun playbackStatesDriveTheView() {
        device.onTuned("in", Uri.parse("dvb://1.2.3"))
        device.onPlaybackStateChanged(2)
        device.onPlaybackStateChanged(3)
        device.onPlaybackStateChanged(4)
        assertNull(adapter.resource)
        // Once state 4 has stopped the view, state 3 is expected to open a new view with only a
        // start.
        device.onPlaybackStateChanged(3)
        assertEquals(listOf("start", "bufferBegin", "join", "bufferEnd", "stop", "start"), names())
    }

    @Test
    fun pollingJoinsOnceThePlayheadMoves() {
        device.onPlaybackStateChanged(2)
        // The playhead leaves 0 while buffering, and no state change follows, so the join must
        // come from the adapter's polling. The later state 3 then adds only bufferEnd.
        player.currentPosition = 1_000
        assertTrue(waitFor(2_000) { "join" in names() })
        device.onPlaybackStateChanged(3)
        assertEquals(listOf("start", "bufferBegin", "join", "bufferEnd"), names())

        // A later view starts the timer again.
        device.onPlaybackStateChanged(4)
        // The stop cleared every flag, so state 2 starts a new view. The playhead is still at
        // 1_000, so polling should join a second time.
        device.onPlaybackStateChanged(2)
        assertTrue(waitFor(2_000) { names().count { it == "join" } == 2 })
    }

    @Test
    fun noJoinByPollingDuringAnAdBreak() {
        // The ad-break flag is set on the view's flagsState, not the adapter's. Polling is
        // expected to read it and hold back the join.
        view.flagsState.isAdBreakStarted = true
        device.onPlaybackStateChanged(2)
        player.currentPosition = 1_000
        assertFalse(waitFor(300) { "join" in names() })
    }

    @Test
    fun speedGivesPauseResumeAndSeek() {
        joined()
        // The speeds 0, 1, 4, 1 give pause, resume, seekBegin and seekEnd. The last 1f adds
        // nothing, because resume needs isPaused and seekEnd needs isSeeking.
        device.onSpeedChanged(0f)
        device.onSpeedChanged(1f)
        device.onSpeedChanged(4f)
        device.onSpeedChanged(1f)
        device.onSpeedChanged(1f)
        assertEquals(listOf("pause", "resume", "seekBegin", "seekEnd"), names())

        adapter.fireSeekBegin()
        // onSeekDone ends a seek even when it was begun by hand rather than by speed.
        device.onSeekDone(5_000)
        assertEquals("seekEnd", names().last())
    }

    @Test
    fun trickPlayDoesNotCarryIntoTheNextView() {
        joined()
        device.onSpeedChanged(4f)
        // The stop clears isSeeking, so speed 1 in the next view must not close the earlier
        // trick-play seek.
        device.onPlaybackStateChanged(4)
        joined()
        device.onSpeedChanged(1f)
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun playerErrorsCarryTheirCodeAndName() {
        // An error is sent even on a view that hasn't started. 2001 carries a name in msg, while
        // 1234 carries a null msg. Neither has an errorMsg.
        device.onPlayerError(2001)
        device.onPlayerError(1234)
        assertEquals(
            listOf(
                Event("error", mapOf("code" to "2001", "msg" to "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", "errorMsg" to null)),
                Event("error", mapOf("code" to "1234", "msg" to null, "errorMsg" to null))
            ),
            view.events
        )
    }

    @Test
    fun videoAvailabilityDrivesBufferSeekAndStop() {
        joined()
        device.onVideoUnavailable("in", TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING)
        device.onVideoAvailable("in")
        adapter.fireSeekBegin()
        // During a seek, the buffering pair gives no buffer events, and video becoming available
        // ends the seek. The tuning reason then stops the view, and the unknown reason after it
        // adds nothing.
        device.onVideoUnavailable("in", TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING)
        device.onVideoAvailable("in")
        device.onVideoUnavailable("in", TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING)
        device.onVideoUnavailable("in", TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN)
        assertEquals(listOf("bufferBegin", "bufferEnd", "seekBegin", "seekEnd", "stop"), names())
    }

    @Test
    fun insufficientResourceAndCasReasonsAreFatal() {
        val reasons = listOf(
            TvInputManager.VIDEO_UNAVAILABLE_REASON_INSUFFICIENT_RESOURCE,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_INSUFFICIENT_OUTPUT_PROTECTION,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_PVR_RECORDING_NOT_ALLOWED,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_LICENSE_EXPIRED,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_NEED_ACTIVATION,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_NEED_PAIRING,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_NO_CARD,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_CARD_MUTE,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_CARD_INVALID,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_BLACKOUT,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_REBOOTING,
            TvInputManager.VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN
        )
        // Every reason, on a freshly joined view, must give error then stop. The code is the
        // reason number as text, and errorMsg names the input.
        for (reason in reasons) {
            joined()
            device.onVideoUnavailable("in", reason)
            assertEquals(listOf("error", "stop"), names())
            assertEquals("$reason", view.events[0].params["code"])
            assertEquals("onVideoUnavailable for :in", view.events[0].params["errorMsg"])
        }
        // Only the last reason's events are left after the loop, so its name is the only msg
        // checked.
        assertEquals("VIDEO_UNAVAILABLE_REASON_CAS_UNKNOWN", view.events[0].params["msg"])

        joined()
        device.onConnectionFailed("in")
        assertEquals(listOf("error", "stop"), names())
        // With no number to report, onConnectionFailed uses its own name as the code.
        assertEquals("onConnectionFailed", view.events[0].params["code"])
    }

    @Test
    fun answersAboutThePlayer() {
        // Before a version is known, playerVersion is the bare name. Once the version is "2.1", it
        // becomes "Hercules-2.1".
        assertEquals("Hercules", adapter.playerVersion)
        player.version = "2.1"
        player.currentSpeed = 0.5f
        player.currentPosition = 90_500
        player.currentDuration = 3_600_000
        player.width = 1920
        player.height = 1080
        assertEquals("Hercules-2.1", adapter.playerVersion)
        assertEquals("Hercules", adapter.playerName)
        assertEquals("7.3.9", adapter.adapterVersion)
        assertNull(adapter.resource)
        device.onTuned("in", Uri.parse("dvb://1.2.3"))
        assertEquals("dvb://1.2.3", adapter.resource)
        // Milliseconds become seconds: 90_500 → 90.5 and 3_600_000 → 3600.0.
        assertEquals(0.5, adapter.playRate!!, 0.0)
        assertEquals(90.5, adapter.playhead!!, 0.0)
        assertEquals(3600.0, adapter.duration!!, 0.0)
        assertFalse(adapter.isLive)
        // An average of 0 gives a null bitrate and a rendition without "@".
        assertNull(adapter.bitrate)
        assertEquals("1920x1080", adapter.rendition)
        player.bitrate.average = 4_500_000
        assertEquals(4_500_000L, adapter.bitrate)
        // 4_500_000 is divided by 1000 twice (to 4500, then 4.5), which selects "Mbps".
        assertEquals("1920x1080@4.50Mbps", adapter.rendition)
    }
}
