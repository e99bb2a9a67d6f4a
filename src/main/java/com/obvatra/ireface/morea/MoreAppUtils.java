/*
 * Shows a view found by resource name inside the given view and makes tapping it open a random
 * promo through RemotesMoreApp.
 */
package com.obvatra.ireface.morea;

import android.app.Activity;
import android.view.View;

import com.obvatra.ireface.init.FindViewID;

public class MoreAppUtils {

    public static void actionMoreApp(View view, Activity activity, String id) {
        View viewGroup = view.findViewById(FindViewID.findViewId(activity, id));
        // An unknown id, or a view not in this hierarchy, leaves everything unchanged.
        if (viewGroup == null) {
            return;
        }
        viewGroup.setVisibility(View.VISIBLE);
        viewGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RemotesMoreApp.showMoreApp(activity);
            }
        });

    }

}
