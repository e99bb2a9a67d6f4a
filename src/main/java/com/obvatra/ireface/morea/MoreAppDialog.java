/*
 * Shows one promoted app as a centered, title-less dialog built from the layout resource named
 * dialog_more_apps. onCreate sets the window feature, inflates the layout, sizes the window,
 * caches the views, wires the close button and then fills the views from entry index of
 * QueryFlurry.listMoreAppObject. Closing finishes the host activity as well as the dialog, while
 * installing opens the store and dismisses only the dialog.
 */
package com.obvatra.ireface.morea;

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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvatra.ireface.init.FindViewID;
import com.obvatra.ireface.init.QueryFlurry;

public class MoreAppDialog extends Dialog {

    private Activity mContext;
    private TextView tvTitleApp;
    private TextView tvShortDesApp;
    private Button btn_ad_call_to_action;
    private ImageView imv_cover;
    private ImageView icon_ads;
    private TextView tvNumberRating;
    private TextView tvTotalDownload;
    private ImageView btnCloseAds;
    /**
     * Stays 0 for the dialog's lifetime, so entry 0 is shown whatever entry the caller picked.
     */
    private int index = 0;

    public MoreAppDialog(Activity context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(FindViewID.getIdLayout(mContext, "dialog_more_apps"));
        initWindow();
        // initEvents and initMoreApp dereference the fields filled here, so this must run first.
        initViews();
        initEvents();
        initMoreApp();
    }

    public void initWindow() {
        // The window is full width but only as tall as the content, and the transparent background
        // replaces the default dialog frame so the layout's own background shows.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void initEvents() {
        btnCloseAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext != null) {
                    // Closing also ends the activity that opened the dialog; the null check only
                    // guards the stored reference.
                    mContext.finish();
                }
                dismiss();
            }
        });
    }

    private void initViews() {
        tvTitleApp = findViewById(FindViewID.findViewId(mContext, "txt_title_app"));
        tvShortDesApp = findViewById(FindViewID.findViewId(mContext, "txt_shortdes_app"));
        btn_ad_call_to_action = findViewById(FindViewID.findViewId(mContext, "btn_ad_call_to_action"));
        icon_ads = findViewById(FindViewID.findViewId(mContext, "icon_ads"));
        imv_cover = findViewById(FindViewID.findViewId(mContext, "imv_cover"));
        btnCloseAds = findViewById(FindViewID.findViewId(mContext, "btn_close_ads"));
        tvNumberRating = findViewById(FindViewID.findViewId(mContext, "tv_number_rating"));
        tvTotalDownload = findViewById(FindViewID.findViewId(mContext, "tv_install_app"));
    }

    private void initMoreApp() {
        // If the list is null or shorter than index+1, the exception is swallowed and the dialog
        // shows the layout defaults; a failure part way through leaves the earlier fields set.
        try {
            Log.e(QueryFlurry.TAG, QueryFlurry.listMoreAppObject.get(index).getName() + " index: " + index);
            tvTitleApp.setText(QueryFlurry.listMoreAppObject.get(index).getName());
            tvShortDesApp.setText(QueryFlurry.listMoreAppObject.get(index).getDes());
            tvNumberRating.setText(QueryFlurry.listMoreAppObject.get(index).getmNumberRate());
            tvTotalDownload.setText(QueryFlurry.listMoreAppObject.get(index).getmTotalDownload());
            btn_ad_call_to_action.setText("Install Now");
            imv_cover.setVisibility(View.VISIBLE);

            Glide.with(mContext)
                    .load(QueryFlurry.listMoreAppObject.get(index).getLinkBanner())
                    .into(imv_cover);
            Glide.with(mContext)
                    .load(QueryFlurry.listMoreAppObject.get(index).getLinkIcon())
                    .into(icon_ads);

            btn_ad_call_to_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FindViewID.launchToMarketAppPro(mContext, QueryFlurry.listMoreAppObject.get(index).getPackageName());
                    dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
