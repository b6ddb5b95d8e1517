/*
 * Holds four public integer constants named for video buffer durations; the class has no behavior.
 */
package com.ralrelin.digitokiql.Digitok;

public class VideoPlayerConfig {
    public static final int MIN_BUFFER_DURATION = 1000;
    public static final int MAX_BUFFER_DURATION = 2000;
    public static final int MIN_PLAYBACK_START_BUFFER = 1500;
    public static final int MIN_PLAYBACK_RESUME_BUFFER = 5000;
}
