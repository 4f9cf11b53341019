// Stand-in for the analytics SDK's questions to a player adapter, with the base answers that an
// adapter falls back to. Declared in Java so that Kotlin adapters read them as properties.
package com.npaw.analytics.video.player;

public interface PlayerGetters {
    default String getPlayerName() { return null; }
    default String getPlayerVersion() { return null; }
    default String getAdapterVersion() { return null; }
    default String getResource() { return null; }
    default Double getPlayRate() { return 1.0; }
    default Double getPlayhead() { return null; }
    default Double getDuration() { return null; }
    default Long getBitrate() { return null; }
    default boolean isLive() { return false; }
    default String getRendition() { return null; }
}
