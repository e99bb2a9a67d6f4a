/*
 * Builds a plain dialog in code: a vertical, centred column with a spinner above a fixed "Loading
 * ad..." label. The theme passed in decides the window's look, and the content uses no ids or
 * resources.
 */
package com.obvatra.ireface.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-screen view shown while an ad loads.
 */
public class LoadingAdsDialog extends Dialog {

    public LoadingAdsDialog(Activity context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(getContext()));
        TextView tvLoading = new TextView(getContext());
        tvLoading.setText("Loading ad...");
        root.addView(tvLoading);
        // Content is set in onCreate, so the views are built once, when the dialog is first
        // created.
        setContentView(root);
    }
}
