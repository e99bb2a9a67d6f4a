// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the served versions lack the shape the app calls).
package com.google.android.gms.ads;

public class AdRequest {
    /** The answer of an ad network that has no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
