// Stand-in for the set-top box vendor's player view (a device that can't be had here). It holds what
// the adapter reads and the one callback that was set, through which a caller plays the device's part.
package com.sagemcom.view;

import android.media.tv.TvView;

public class VodView {

    public String version;
    public float currentSpeed = 1f;
    /** Milliseconds. */
    public long currentPosition;
    /** Milliseconds. */
    public long currentDuration;
    public final Bitrate bitrate = new Bitrate();
    public int width;
    public int height;
    private StbInputCallback callback;

    public void setCallback(StbInputCallback callback) {
        this.callback = callback;
    }

    public StbInputCallback getCallback() {
        return callback;
    }

    public static class Bitrate {
        /** Bits per second. */
        public long average;
    }

    /** TvView's callback with the set-top box's own events. */
    public static class StbInputCallback extends TvView.TvInputCallback {
        public void onPlaybackStateChanged(int state) {}
        public void onModeChanged(int mode) {}
        public void onDurationChanged(long duration) {}
        public void onPositionChanged(long position) {}
        public void onSpeedChanged(float speed) {}
        public void onSeekDone(long position) {}
        public void onTimeShiftChanged(boolean timeShift) {}
        public void onTtxChanged(boolean ttx) {}
        public void onPlayerError(int errorCode) {}
        public void onBackToLive() {}
        public void onBackToPlay() {}
        public void onCasStatus(int status) {}
        public void onError() {}
    }
}
