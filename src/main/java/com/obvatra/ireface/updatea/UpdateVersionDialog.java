/*
 * Decides whether to prompt for an update and builds the prompt from the last entry of
 * QueryFlurry.mListUpdateVersion.
 */
package com.obvatra.ireface.updatea;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obvatra.ireface.init.QueryFlurry;

public class UpdateVersionDialog {

    /**
     * Shows the latest "update" entry when it lists a newer version than the installed one. A
     * forced update cannot be cancelled; the button opens the entry's URL.
     */
    public static void showDialogUpdate(final Activity activity) {
        try {
            if (QueryFlurry.mListUpdateVersion.isEmpty())
                return;
            // The last entry is taken as the newest, so the list's order decides which entry wins.
            final UpdatedModel update = QueryFlurry.mListUpdateVersion.get(QueryFlurry.mListUpdateVersion.size() - 1);
            int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // Example: an entry with versionCode 12 and 12 installed shows nothing; an entry with
            // 13 shows the dialog.
            if (update.getVersionCode() <= current)
                return;
            new AlertDialog.Builder(activity)
                    .setTitle(update.getTitle())
                    .setMessage(update.getDes())
                    .setCancelable(!update.isForce())
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.getUrl())));
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Covers only the code that runs now; the button listener runs later, outside this
            // try.
            e.printStackTrace();
        }
    }
}
