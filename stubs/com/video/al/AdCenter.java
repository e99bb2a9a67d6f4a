// Stand-in for the private ad SDK's com.video.al.AdCenter (served nowhere): init starts the real Flurry agent (once per
// application) with the key it is handed and is then ready at once; it reports every activity's create and start, and
// each ad loads at once and "shows" as a blank ad that closes straight away; banners are blank views. Ad callbacks come
// on the main thread.
package com.video.al;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;

public final class AdCenter {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static RequestListener requestListener;
    private static AdsListener adsListener;
    private static boolean enableAds = true;
    private static Application reportingApp;

    private AdCenter() {
    }

    public static void init(Activity activity, String key, int timeoutSeconds, RequestListener listener) {
        requestListener = listener;
        if (reportingApp != activity.getApplication()) {
            reportingApp = activity.getApplication();
            new FlurryAgent.Builder().build(reportingApp, key);
            reportingApp.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                    requestListener.onScreenCreated(created);
                }

                @Override
                public void onActivityStarted(Activity started) {
                    requestListener.onScreenStart(started);
                }

                @Override
                public void onActivityResumed(Activity resumed) {
                }

                @Override
                public void onActivityPaused(Activity paused) {
                }

                @Override
                public void onActivityStopped(Activity stopped) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity saving, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity destroyed) {
                }
            });
        }
        listener.onFinish(1, "");
    }

    public static void setAdListener(AdsListener listener) {
        adsListener = listener;
    }

    public static boolean isIron(Activity activity) {
        return false;
    }

    /** false: every later load or show ends in onError. */
    public static void setEnableAds(boolean enable) {
        enableAds = enable;
    }

    public static void loadAds(Activity activity, String param) {
        play(param, true, false);
    }

    public static void showAds(Activity activity, String param) {
        play(param, false, true);
    }

    public static void loadAndShow(Activity activity, String param) {
        play(param, true, true);
    }

    /** Ad ids of the given type ("Native", "Banner") for the placement, as {"ads":[{"type","id"}]}. */
    public static String getID(String adType, String param, Activity activity) {
        return "{\"ads\":[{\"type\":\"admob\",\"id\":\"" + adType + "-" + param + "\"}]}";
    }

    /** Puts a blank banner into the view of that id name in the activity. */
    public static void showBanner(String placement, Activity activity, String viewIdName, Object listener) {
        View container = activity.findViewById(
                activity.getResources().getIdentifier(viewIdName, "id", activity.getPackageName()));
        if (container instanceof ViewGroup) showBanner(placement, activity, (ViewGroup) container, listener);
    }

    public static void showBanner(String placement, Activity activity, ViewGroup container, Object listener) {
        if (container != null && enableAds) {
            container.addView(new View(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(50 * activity.getResources().getDisplayMetrics().density)));
        }
    }

    private static void play(String param, boolean load, boolean show) {
        handler.post(() -> {
            AdsListener listener = adsListener;
            if (listener == null) return;
            if (load) listener.onStartLoad(param);
            if (!enableAds) {
                listener.onError(param, "ads are disabled");
                return;
            }
            if (load) listener.onLoaded(param);
            if (show) {
                listener.onAdOpened(param);
                listener.onDismissed(param);
            }
        });
    }
}
