package com.obvatra.ireface.acts;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.ads.AdSettings;
import com.obvatra.ireface.BuildConfig;

public class TwoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addTestDeviceFAN();
    }


    /**
     * Test mode is switched on only in debug builds, so release builds never enable it here.
     */
    public void addTestDeviceFAN() {
        if (BuildConfig.DEBUG) {
            AdSettings.setTestMode(true);
        }
    }

}
