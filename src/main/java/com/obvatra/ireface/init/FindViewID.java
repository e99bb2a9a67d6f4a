/*
 * Static helpers that turn resource names into ids at run time through getIdentifier, always
 * against the app's own package. Two more helpers work from package names: one opens the store
 * page and one checks whether an app is installed. Every lookup returns 0 when the name is not
 * found.
 */
package com.obvatra.ireface.init;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Locale;

/**
 * Looks resources up by name in the app's package, and opens or checks apps by package name.
 */
public class FindViewID {

    /**
     * Layout file names are lower case, so the name is lower-cased before the lookup.
     */
    public static int getIdLayout(Context context, String name) {
        // Example: "Main_Screen" becomes "main_screen" before the lookup; Locale.ROOT gives the
        // same result under any device language.
        return context.getResources().getIdentifier(name.toLowerCase(Locale.ROOT), "layout", context.getPackageName());
    }

    public static int findViewId(Context context, String name) {
        // Unlike layout names, view and style names are looked up exactly as given.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getIdStyle(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    /**
     * Opens the store app on the package's page, or the store's web page when no store app is
     * installed.
     */
    public static void launchToMarketAppPro(Activity activity, String packageName) {
        try {
            // The market scheme needs a store app; without one, the ActivityNotFoundException
            // leads to the web page instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static boolean checkInstalled(String packageName, Context context) {
        try {
            // Flags 0 ask for no extra data, since only whether the package exists matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
