// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.MediaInformation (not served): the streams of a media file.
package com.arthenica.mobileffmpeg;

import java.util.List;

public class MediaInformation {
    private final List<StreamInformation> streams;

    MediaInformation(List<StreamInformation> streams) {
        this.streams = streams;
    }

    public List<StreamInformation> getStreams() {
        return streams;
    }
}
