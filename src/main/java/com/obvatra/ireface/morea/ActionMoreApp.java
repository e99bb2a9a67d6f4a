/*
 * Binds the first promoted app from the shared QueryFlurry.listMoreAppObject list into a promo
 * card. showMoreAppBottom looks its views up in the activity's own layout, while showMoreAppDialog
 * looks them up inside a supplied view; both resolve view ids from resource names through
 * FindViewID. Each fills the title, short description, rating, download count and icon (loaded by
 * Glide), and makes the button open the store page for that package. The list must be filled
 * before either call, and both read the same static index.
 */
package com.obvatra.ireface.morea;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obvatra.ireface.init.FindViewID;
import com.obvatra.ireface.init.QueryFlurry;

public class ActionMoreApp {

    /**
     * Private and never reassigned, so both methods always show entry 0; a list of five apps, for
     * example, still shows only the first.
     */
    private static int index=0;

    public static void showMoreAppBottom(final Activity activity) {
        TextView tvTitleApp = activity.findViewById(FindViewID.findViewId(activity, "txt_title_app"));
        TextView tvShortDesApp = activity.findViewById(FindViewID.findViewId(activity, "txt_shortdes_app"));
        Button btn_ad_call_to_action = activity.findViewById(FindViewID.findViewId(activity, "btn_ad_call_to_action"));
        ImageView icon_ads = activity.findViewById(FindViewID.findViewId(activity, "icon_ads"));
        TextView tvNumberRating = activity.findViewById(FindViewID.findViewId(activity, "tv_number_rating"));
        TextView tvTotalDownload = activity.findViewById(FindViewID.findViewId(activity, "tv_install_app"));
        // A null or empty list makes get(index) throw here, and the catch only logs it, so the
        // card keeps its layout text. A missing view id gives a NullPointerException that is
        // caught the same way, after any earlier setText calls have already taken effect.
        try {
            Log.e("ActionMoreApp", QueryFlurry.listMoreAppObject.get(index).getName()+"......"+QueryFlurry.listMoreAppObject.get(index).getPackageName());
            tvTitleApp.setText(QueryFlurry.listMoreAppObject.get(index).getName());
            tvShortDesApp.setText(QueryFlurry.listMoreAppObject.get(index).getDes());
            tvNumberRating.setText(QueryFlurry.listMoreAppObject.get(index).getmNumberRate());
            tvTotalDownload.setText(QueryFlurry.listMoreAppObject.get(index).getmTotalDownload());
            btn_ad_call_to_action.setText("Install");
            Glide.with(activity)
                    .load(QueryFlurry.listMoreAppObject.get(index).getLinkIcon())
                    .into(icon_ads);
            btn_ad_call_to_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("showMoreAppBottom", "onClick_btn_ad_call_to_action ");
                    // The list is read again at click time, so the store opens for whatever entry
                    // 0 is then; an exception here happens outside the try and is not caught.
                    FindViewID.launchToMarketAppPro(activity, QueryFlurry.listMoreAppObject.get(index).getPackageName());
                }
            });
        } catch (Exception e) {
            Log.e("showMoreAppBottom", "Exception "+e.getMessage());
            e.printStackTrace();
        }
    }

    public static void showMoreAppDialog(final Activity activity, View view) {
        TextView tvTitleApp = view.findViewById(FindViewID.findViewId(activity, "txt_title_app"));
        TextView tvShortDesApp = view.findViewById(FindViewID.findViewId(activity, "txt_shortdes_app"));
        Button btn_ad_call_to_action = view.findViewById(FindViewID.findViewId(activity, "btn_ad_call_to_action"));
        ImageView icon_ads = view.findViewById(FindViewID.findViewId(activity, "icon_ads"));
        TextView tvNumberRating = view.findViewById(FindViewID.findViewId(activity, "tv_number_rating"));
        TextView tvTotalDownload = view.findViewById(FindViewID.findViewId(activity, "tv_install_app"));
        // Unlike the bottom variant, this checks the list first and has no catch. An empty list
        // leaves the views untouched, while a view missing from the given view throws to the
        // caller.
        if (QueryFlurry.listMoreAppObject != null && QueryFlurry.listMoreAppObject.size() !=0){
            Log.e("ActionMoreApp", QueryFlurry.listMoreAppObject.get(index).getName()+"......"+QueryFlurry.listMoreAppObject.get(index).getPackageName());
            tvTitleApp.setText(QueryFlurry.listMoreAppObject.get(index).getName());
            tvShortDesApp.setText(QueryFlurry.listMoreAppObject.get(index).getDes());
            tvNumberRating.setText(QueryFlurry.listMoreAppObject.get(index).getmNumberRate());
            tvTotalDownload.setText(QueryFlurry.listMoreAppObject.get(index).getmTotalDownload());
            btn_ad_call_to_action.setText("Install");
            Glide.with(activity)
                    .load(QueryFlurry.listMoreAppObject.get(index).getLinkIcon())
                    .into(icon_ads);
            btn_ad_call_to_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("showMoreAppBottom", "onClick_btn_ad_call_to_action ");
                    FindViewID.launchToMarketAppPro(activity, QueryFlurry.listMoreAppObject.get(index).getPackageName());
                }
            });
        }
    }

}
