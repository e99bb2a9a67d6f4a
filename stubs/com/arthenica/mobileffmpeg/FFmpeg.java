// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (not served; its native library can't load on the
// JVM): runs the machine's ffmpeg and ffprobe executables.
package com.arthenica.mobileffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    private static volatile Process process;
    private static volatile boolean cancelled;
    private static volatile String lastCommandOutput = "";

    /** Runs ffmpeg with the command's arguments (split on spaces, quotes kept together) and returns its exit code. */
    public static int execute(String command) {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-nostdin");
        args.addAll(parseArguments(command));
        cancelled = false;
        try {
            // When ffmpeg cannot start, for instance with no executable on the PATH, start throws
            // and execute returns 1 with the exception text as the last output. The library runs
            // FFmpeg in-process through its native library instead.
            Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
            process = p;
            lastCommandOutput = readAll(p.getInputStream());
            int rc = p.waitFor();
            return cancelled ? Config.RETURN_CODE_CANCEL : rc;
        } catch (IOException | InterruptedException e) {
            lastCommandOutput = e.toString();
            return cancelled ? Config.RETURN_CODE_CANCEL : 1;
        } finally {
            process = null;
        }
    }

    /** Stops the running execution, which then returns RETURN_CODE_CANCEL. */
    public static void cancel() {
        Process p = process;
        if (p != null) {
            cancelled = true;
            p.destroy();
        }
    }

    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    /** Streams of the file as ffprobe sees them, or null when ffprobe fails. */
    public static MediaInformation getMediaInformation(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,avg_frame_rate",
                    "-of", "compact=p=0", path).redirectErrorStream(true).start();
            String output = readAll(p.getInputStream());
            if (p.waitFor() != 0) {
                lastCommandOutput = output;
                return null;
            }
            List<StreamInformation> streams = new ArrayList<>();
            for (String line : output.split("\n")) {
                String type = null;
                String rate = "0";
                for (String field : line.trim().split("\\|")) {
                    if (field.startsWith("codec_type=")) type = field.substring(11);
                    if (field.startsWith("avg_frame_rate=")) rate = frameRate(field.substring(15));
                }
                if (type != null) streams.add(new StreamInformation(type, rate));
            }
            return new MediaInformation(streams);
        } catch (IOException | InterruptedException e) {
            lastCommandOutput = e.toString();
            return null;
        }
    }

    /** "30000/1001" gives "29.97003"; "0/0" gives "0". */
    private static String frameRate(String fraction) {
        String[] parts = fraction.split("/");
        try {
            double value = Double.parseDouble(parts[0]) / (parts.length > 1 ? Double.parseDouble(parts[1]) : 1);
            return Double.isNaN(value) || Double.isInfinite(value) ? "0" : String.valueOf((float) value);
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    private static List<String> parseArguments(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ' ') {
                if (current.length() > 0) args.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) args.add(current.toString());
        return args;
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
