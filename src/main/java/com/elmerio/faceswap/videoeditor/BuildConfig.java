package com.elmerio.faceswap.videoeditor;

/** The build's facts that the code reads. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String BUILD_TYPE = "debug";
}
