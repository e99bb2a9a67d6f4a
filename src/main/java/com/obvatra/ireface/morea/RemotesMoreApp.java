/*
 * Chooses between a promo dialog and a full-screen ad for the shared app list, logging each
 * outcome to Firebase and Flurry through FBTracking.
 */
package com.obvatra.ireface.morea;

import android.app.Activity;

import com.obvatra.ireface.init.FindViewID;
import com.obvatra.ireface.init.QueryFlurry;
import com.obvatra.ireface.utils.FBTracking;
import com.video.al.AdCenter;

import java.util.Random;

public class RemotesMoreApp {

    /**
     * Replaced each time a promo is shown; this code never dismisses the previous dialog.
     */
    public static MoreAppDialog mMoreAppDialog;

    public static void showMoreApp(Activity mContext) {
        try {
            if (mContext != null && QueryFlurry.listMoreAppObject != null && QueryFlurry.listMoreAppObject.size() > 0) {
                // nextInt(size) gives 0 to size-1, for example 0, 1 or 2 for three apps. The pick
                // only decides the branch, since MoreAppDialog shows its own entry 0.
                int index = new Random().nextInt(QueryFlurry.listMoreAppObject.size());
                // Promote the app if it isn't installed yet, otherwise fall back to a full-screen ad
                if (!FindViewID.checkInstalled(QueryFlurry.listMoreAppObject.get(index).getPackageName(), mContext)) {
                    mMoreAppDialog = new MoreAppDialog(mContext, FindViewID.getIdStyle(mContext, "CustomDialog"));
                    mMoreAppDialog.show();
                    FBTracking.LogEventFireBase(mContext, "Show More App", "moreapp@admob", "More App");
                    FBTracking.LogEventFlurry(mContext, "Show More App", "moreapp@admob", "More App");
                } else {
                    AdCenter.loadAndShow(mContext, "btn_ads");
                    FBTracking.LogEventFireBase(mContext, "Show Ads Full", "FullScreen@admob", "FullAds");
                    FBTracking.LogEventFlurry(mContext, "Show Ads Full", "FullScreen@admob", "FullAds");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
