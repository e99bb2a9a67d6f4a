// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.StreamInformation (not served): one stream as ffprobe reports it.
package com.arthenica.mobileffmpeg;

public class StreamInformation {
    private final String type;
    private final String averageFrameRate;

    StreamInformation(String type, String averageFrameRate) {
        this.type = type;
        this.averageFrameRate = averageFrameRate;
    }

    /** "video", "audio", ... */
    public String getType() {
        return type;
    }

    /** Frames per second as a plain number, e.g. "29.97003"; "0" when the stream has none. */
    public String getAverageFrameRate() {
        return averageFrameRate;
    }
}
