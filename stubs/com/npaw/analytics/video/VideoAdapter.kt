// Stand-in for the analytics SDK's video view, the side that a player adapter reports to. It keeps
// the events it receives, in order, for its caller to read.
package com.npaw.analytics.video

import com.npaw.analytics.video.player.PlayerAdapter
import java.util.concurrent.CopyOnWriteArrayList

class VideoAdapter {

    data class Event(val name: String, val params: Map<String, String?> = emptyMap())

    /** isAdBreakStarted stays false until the caller starts an ad break. */
    val flagsState = FlagsState()
    val events: MutableList<Event> = CopyOnWriteArrayList()

    /** Handing an adapter to the view makes the view that adapter's videoAdapter. */
    var adapter: PlayerAdapter<*>? = null
        set(value) {
            field = value
            value?.videoAdapter = this
        }

    fun onEvent(name: String, params: Map<String, String?>) {
        events += Event(name, params)
        println("[view] $name $params at playhead ${adapter?.playhead}")
    }
}
