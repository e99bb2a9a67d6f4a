// Stand-in for GPUVideo-android's com.daasuu.gpuv.composer.GPUMp4Composer (not served; it renders with MediaCodec and
// OpenGL): the machine's ffmpeg scales the video into the given size and pads it with black. Filters are not drawn.
package com.daasuu.gpuv.composer;

import com.daasuu.gpuv.egl.filter.GlFilter;
import java.io.IOException;
import java.util.Locale;

public class GPUMp4Composer {
    private final String srcPath;
    private final String destPath;
    private int width;
    private int height;
    private FillMode fillMode = FillMode.PRESERVE_ASPECT_FIT;
    private FillModeCustomItem customItem;
    private Listener listener;
    private volatile Process process;
    private volatile boolean canceled;

    public GPUMp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public GPUMp4Composer size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public GPUMp4Composer fillMode(FillMode fillMode) {
        this.fillMode = fillMode;
        return this;
    }

    public GPUMp4Composer customFillMode(FillModeCustomItem item) {
        this.customItem = item;
        return this;
    }

    public GPUMp4Composer filter(GlFilter filter) {
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** Composes on a thread of its own and reports to the listener from there. */
    public GPUMp4Composer start() {
        new Thread(this::compose, "GPUMp4Composer").start();
        return this;
    }

    public void cancel() {
        canceled = true;
        Process p = process;
        if (p != null) p.destroy();
    }

    private void compose() {
        boolean custom = fillMode == FillMode.CUSTOM && customItem != null;
        String fit = custom ? "max" : "min";
        float scale = custom ? customItem.scale : 1f;
        float centreX = width / 2f * (1 + (custom ? customItem.translateX : 0));
        float centreY = height / 2f * (1 + (custom ? customItem.translateY : 0));
        String factor = String.format(Locale.US, "%s(%d/iw,%d/ih)*%.4f", fit, width, height, scale);
        String graph = String.format(Locale.US,
                "[0:v]split[a][b];[a]scale=%d:%d,drawbox=c=black:t=fill[bg];"
                        + "[b]scale=w='trunc(iw*%s/2)*2':h='trunc(ih*%s/2)*2'[v];"
                        + "[bg][v]overlay=x='%.4f-w/2':y='%.4f-h/2',format=yuv420p[out]",
                width, height, factor, factor, centreX, centreY);
        try {
            if (canceled) throw new InterruptedException();
            process = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-i", srcPath, "-filter_complex", graph,
                    "-map", "[out]", "-map", "0:a?", "-c:a", "copy", "-f", "mp4", destPath).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            int rc = process.waitFor();
            if (canceled) {
                listener.onCanceled();
            } else if (rc != 0) {
                listener.onFailed(new IOException("ffmpeg failed with exitCode=" + rc + ": " + output));
            } else {
                // Progress comes only once, as 1.0 after ffmpeg exits, unlike the library's
                // composer, which reports it repeatedly while encoding.
                listener.onProgress(1.0);
                listener.onCompleted();
            }
        } catch (IOException e) {
            listener.onFailed(e);
        } catch (InterruptedException e) {
            listener.onCanceled();
        }
    }

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }
}
