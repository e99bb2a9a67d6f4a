/*
 * Entry point for the ad layer: start decodes the stored id and hands it with the activity to
 * iReControllerAds.start. It also opens the main activity and gives a network check that treats
 * any exception as no network.
 */
package com.obvatra.ireface.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.obvatra.ireface.acts.MySplashActivity;
import com.obvatra.ireface.acts.OneActivity;
import com.obvatra.ireface.query.SecurityUtils;

public class iReSDK {

    public static void start (Activity act) {
        // The stored id is decoded by SecurityUtils before it is passed on as the flurry argument.
        String flurryID = SecurityUtils.decode(idFlurry());
        iReControllerAds.start(act, flurryID);
    }

    private static String idFlurry() {
        return "S1pWRzkyUzNTUEdUV045SDI2VEs=";
    }

    /**
     * Called when there is no network at start and when the run_app timeout fires; it opens
     * OneActivity and then closes the splash activity if one is registered.
     */
    public static void showMainAct(Context ctx) {
        try {
            Intent intent = new Intent(ctx, OneActivity.class);
            ctx.startActivity(intent);
            if (MySplashActivity.getSplashAppActivity() != null) {
                MySplashActivity.getSplashAppActivity().finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception while reading the network state gives false.
     */
    public static boolean isNetworkConnected(Activity ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            return cm.getActiveNetworkInfo() != null &&
                    cm.getActiveNetworkInfo().isConnected();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
