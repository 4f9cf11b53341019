// Stand-in for the analytics SDK's view state flags.
package com.npaw.analytics.video

class FlagsState {
    var isStarted = false
    var isJoined = false
    var isPaused = false
    var isSeeking = false
    var isBuffering = false
    var isAdBreakStarted = false
}
