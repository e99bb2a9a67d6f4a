package com.obvatra.ireface;

/**
 * Build flags of this part. Nothing generates a BuildConfig here, and this build is a debug build
 * run under Robolectric.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
