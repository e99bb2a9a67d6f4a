package com.obvatra.ireface.acts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obvatra.ireface.exitapp.ExitAppDialog;
import com.obvatra.ireface.init.FindViewID;
import com.obvatra.ireface.init.iReControllerAds;
import com.obvatra.ireface.init.iReSDK;
import com.obvatra.ireface.query.UtilsAd;
import com.obvatra.ireface.updatea.UpdateVersionDialog;

/**
 * Splash screen. It stores itself in a static field so static helpers and other classes can reach
 * the live instance.
 */
public class MySplashActivity extends Activity {

    public static MySplashActivity splashAppActivity;

    public static MySplashActivity getSplashAppActivity() {
        return splashAppActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FindViewID.getIdLayout(this, "activity_splash_iRe"));
        // Assigned before iReSDK.start runs, so anything reached from start already sees a
        // non-null instance.
        splashAppActivity = this;
        iReSDK.start(this);
    }

    public void initNativeBanner() {
        UtilsAd.initNativeBanner(this);
    }

    public void initNative() {
        UtilsAd.initNative(this);
    }

    /**
     * Does nothing when no splash instance is alive, for example after onDestroy has cleared the
     * field.
     */
    public static void initNativeBannerFragment(View _viewParent) {
        if (getSplashAppActivity() != null)
            UtilsAd.initNativeBannerView(getSplashAppActivity(), _viewParent);
    }

    /**
     * The main activity is null unless OneActivity has been created and not yet destroyed.
     */
    public void initBanner(View _viewParent) {
        UtilsAd.initBannerView(OneActivity.getMainAppActivity(), _viewParent);
        UtilsAd.initBannerNormal(this);
    }

    /**
     * Hides the remove-ads image once iReControllerAds.isBuy reports purchase "a". The view
     * argument is not used.
     */
    public void initRemoveAds(View view) {
        ImageView imgRemove = findViewById(FindViewID.findViewId(this, "img_remove_ads"));
        if (iReControllerAds.isBuy(this, "a")) {
            imgRemove.setVisibility(View.GONE);
        } else {
            imgRemove.setVisibility(View.VISIBLE);
        }
    }

    public void funcShowAds(View view) {
        iReControllerAds.loadAndRunads(OneActivity.getMainAppActivity(), "btn_ads");
    }

    public void showRemoveAds(View view) {

    }

    public void initNativeBanner(View view) {
        if (OneActivity.getMainAppActivity() != null)
            UtilsAd.initNativeBannerView(OneActivity.getMainAppActivity(), view);
        UpdateVersionDialog.showDialogUpdate(this);
    }


    /**
     * Back opens the exit dialog instead of finishing this screen.
     */
    @Override
    public void onBackPressed() {
        funcExitApps();
    }

    public void funcExitApps() {
        ExitAppDialog exitAppDialog = new ExitAppDialog(this);
        exitAppDialog.show();
    }

    public void demo() {
        initBanner(null);
        initNative();
        initNativeBanner();
        initNativeBannerFragment(null);
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static field does not keep a destroyed activity reachable.
        splashAppActivity = null;
        super.onDestroy();
    }
}
