package com.obvatra.ireface.acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import com.obvatra.ireface.init.FindViewID;
import com.obvatra.ireface.init.iReControllerAds;

/**
 * Main screen. Like the splash screen, it publishes itself through a static field for other
 * classes.
 */
public class OneActivity extends FragmentActivity {

    public static OneActivity mainAppActivity;

    public static OneActivity getMainAppActivity() {
        return mainAppActivity;
    }

    private TextView moreApp, tvRateApp, tvShowAct, tvRemoveAds;
    private SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FindViewID.getIdLayout(this, "activity_iRe_mains"));
        // Published before the views are set up, and cleared again in onDestroy.
        mainAppActivity = this;

        transparentStatusAndNavigation();
        initViews();
        initEvent();
    }

    /**
     * Clears the translucent status flag and lets the window draw the system bar backgrounds, so
     * the status bar is drawn by the window instead.
     */
    private void transparentStatusAndNavigation() {
        //make full transparent statusBar
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    private void initViews() {
        tvShowAct = findViewById(FindViewID.findViewId(this, "tv_show_act"));
        moreApp = findViewById(FindViewID.findViewId(this, "more_app"));
        tvRateApp = findViewById(FindViewID.findViewId(this, "rate_app"));
        tvRemoveAds = findViewById(FindViewID.findViewId(this, "tv_remove_ads"));

        // The rate_app view opens TwoActivity.
        tvRateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OneActivity.this, TwoActivity.class));
            }
        });

        tvShowAct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iReControllerAds.loadAndRunads(OneActivity.this, "btn_ads");
            }
        });
    }

    private void showRemoveAds() {
        iReControllerAds.loadAds(this, "btn_ads");
    }

    /**
     * Skips the ad call when no main instance is alive.
     */
    public void loadParamExitApp() {
        if (getMainAppActivity() != null) {
            iReControllerAds.loadAndRunads(getMainAppActivity(), "btn_ads");
        }
    }


    private void initEvent() {

    }

    public void setAdUnitId() {
        setAdUnitId("");
    }

    public void setAdUnitId(String adUnitId) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void showAds() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back here only finishes this screen. No exit dialog is shown.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static reference does not outlive the activity.
        mainAppActivity = null;
        super.onDestroy();
    }

}
