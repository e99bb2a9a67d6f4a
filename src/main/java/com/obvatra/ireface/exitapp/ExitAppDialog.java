package com.obvatra.ireface.exitapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvatra.ireface.init.FindViewID;
import com.obvatra.ireface.init.iReControllerAds;
import com.obvatra.ireface.init.iReSDK;
import com.obvatra.ireface.query.UtilsAd;

/**
 * Exit confirmation dialog with optional banner and native ad areas. Its exit button closes the
 * owning activity and the ones below it.
 */
public class ExitAppDialog extends Dialog implements View.OnClickListener {
    private Activity mContext;
    private Button btnCancel, btnExit;
    private ImageView imgCloseAds;
    private RelativeLayout rlBannerExitDialog;
    private ProgressBar pbLoadingNativeBanner;
    private LinearLayout lnNative;

    public ExitAppDialog(Activity context) {
        super(context);
        this.mContext = context;
    }

    public ExitAppDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(FindViewID.getIdLayout(mContext, "dialog_exit_app"));
        // Window and view setup only happen with a non-null activity, because every id lookup
        // below goes through it.
        if (mContext != null) {
            initWindow();
            initViews();
            initEvents();
        }
    }

    private void initWindow() {
        // Full width, content height and centred, with a transparent window background so only the
        // layout's own background shows.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.CENTER);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    private void initViews() {
        // Any exception while binding views is logged and swallowed, so the dialog still opens.
        try {
            imgCloseAds = findViewById(FindViewID.findViewId(mContext, "iv_close_ads"));
            btnCancel = findViewById(FindViewID.findViewId(mContext, "btn_cancel_exit_dialog"));
            btnExit = findViewById(FindViewID.findViewId(mContext, "btn_exit_dialog"));
            pbLoadingNativeBanner = findViewById(FindViewID.findViewId(mContext, "pb_loading_native_banner_ad"));
            rlBannerExitDialog = findViewById(FindViewID.findViewId(mContext, "rl_banner_exit_dialog"));
            lnNative = findViewById(FindViewID.findViewId(mContext, "ln_native"));
            // The banner area needs both a connection and no purchase of "a". The native area
            // below needs only a connection.
            if (iReSDK.isNetworkConnected(mContext) && !iReControllerAds.isBuy(mContext, "a")) {
                rlBannerExitDialog.setVisibility(View.VISIBLE);
                pbLoadingNativeBanner.setVisibility(View.GONE);
            } else {
                rlBannerExitDialog.setVisibility(View.GONE);
            }
            if (iReSDK.isNetworkConnected(mContext)) {
                lnNative.setVisibility(View.VISIBLE);
                // Reuses a native ad that UtilsAd already holds. Otherwise it falls back to
                // initNativeFacebookExitApp.
                if (UtilsAd.getNativeAd() != null) {
                    UtilsAd.initNative(mContext, lnNative);
                } else {
                    UtilsAd.initNativeFacebookExitApp(mContext, lnNative);
                }
            } else {
                lnNative.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("ExitAppDialog", "initViews: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void initEvents() {
        btnExit.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        imgCloseAds.setOnClickListener(this);
    }

    /**
     * Only exit and cancel are handled here. A click on the close-ads image reaches this method
     * and does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == btnExit) {
            if (mContext != null) {
                // finish followed by finishAffinity closes this activity and the activities below
                // it in the task that share its affinity.
                mContext.finish();
                mContext.finishAffinity();
            }
        } else if (v == btnCancel) {
            this.dismiss();
        }
    }

    public void onCLick() {
        try {
            this.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
