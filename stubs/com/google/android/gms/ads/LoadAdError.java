// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError (the served versions lack the shape the app calls).
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;

    LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
