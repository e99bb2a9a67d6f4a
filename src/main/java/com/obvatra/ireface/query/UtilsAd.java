/*
 * Static ad helpers that read ad ids from QueryFlurry, check iReControllerAds for a purchase and
 * hand the ids to AdCenter. initNative(Activity), run from funcLoadAds, must come before
 * initNative(Activity, LinearLayout), because the latter shows only the stored id. The other slots
 * read their ids anew on each call.
 */
package com.obvatra.ireface.query;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obvatra.ireface.init.FindViewID;
import com.obvatra.ireface.init.QueryFlurry;
import com.obvatra.ireface.init.iReControllerAds;
import com.video.al.AdCenter;

/**
 * Banner and native ad slots, filled through AdCenter with the ad ids QueryFlurry stored. An id
 * that is not known yet, or a bought "a", leaves the slot empty.
 */
public class UtilsAd {

    /**
     * Id of the native ad kept for later screens, null until initNative finds one.
     */
    private static String nativeAd;

    /**
     * Run once the ad SDK is ready: keeps the native ad for the exit dialog.
     */
    public static void funcLoadAds(Activity act) {
        initNative(act);
    }

    /**
     * The stored value is the ad id string, or null.
     */
    public static Object getNativeAd() {
        return nativeAd;
    }

    public static void initNative(Activity act) {
        // Example: when getEnableNativeFAN returns "fb", the Facebook native id is used; any other
        // value, null included, picks the AdMob id.
        String id = "fb".equals(QueryFlurry.getEnableNativeFAN(act)) ? QueryFlurry.getIdNativeFB(act) : QueryFlurry.getIdNativeAdMob(act);
        // An empty id is stored as null, which showIn treats as no ad.
        nativeAd = id.isEmpty() ? null : id;
    }

    public static void initNative(Activity act, LinearLayout container) {
        showIn(nativeAd, act, container);
    }

    public static void initNativeFacebookExitApp(Activity act, LinearLayout container) {
        showIn(QueryFlurry.getIdNativeFB(act), act, container);
    }

    public static void initNativeBanner(Activity act) {
        String id = QueryFlurry.getIdNativeBannerFB(act);
        // Shown straight in the activity under the "native_banner" placement, not in a given
        // container.
        if (!id.isEmpty() && !iReControllerAds.isBuy(act, "a"))
            AdCenter.showBanner(id, act, "native_banner", null);
    }

    public static void initNativeBannerView(Activity act, View parent) {
        // The container is found by the view id named native_banner; when no view is found this
        // gives null, and showIn skips it.
        showIn(QueryFlurry.getIdNativeBannerFB(act), act, (ViewGroup) parent.findViewById(FindViewID.findViewId(act, "native_banner")));
    }

    /**
     * The activity is null when no main screen is alive; then nothing is shown.
     */
    public static void initBannerView(Activity act, View parent) {
        if (act != null && parent != null)
            iReControllerAds.setBanner(act, parent);
    }

    public static void initBannerNormal(Activity act) {
        iReControllerAds.setBanner(act);
    }

    private static void showIn(String id, Activity act, ViewGroup container) {
        // A missing piece, or a purchase recorded under "a", returns before AdCenter is called.
        if (id == null || id.isEmpty() || container == null || iReControllerAds.isBuy(act, "a"))
            return;
        AdCenter.showBanner(id, act, container, null);
    }
}
