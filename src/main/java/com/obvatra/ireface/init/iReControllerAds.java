/*
 * Keeps per-placement ad state for the app and drives when ads load and show as activities appear.
 * Ads are enabled or disabled once in start from a stored purchase flag, and the ad network is
 * then initialised. Its callbacks track the current activity, react to load, error and dismiss
 * events, and map activity class names to ad params through listParamAds. Per-param state lives in
 * six StringBuilders used as sets, and the Handler timeout and the loading dialog both end in
 * clear and dismissDialog. All members are static, so the state is shared across every activity.
 */
package com.obvatra.ireface.init;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.facebook.ads.AdSettings;
import com.obvatra.ireface.dialogs.LoadingAdsDialog;
import com.obvatra.ireface.query.UtilsAd;
import com.video.al.AdCenter;
import com.video.al.AdsListener;
import com.video.al.RequestListener;
import com.video.re.PushUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class iReControllerAds {

    /**
     * Updated by start, loadAndRunads, runAds and the screen callbacks; listener code uses it when
     * showing an ad or opening the main screen after a timeout.
     */
    private static Activity mCurrentActivity = null;
    private static final String TAG = "iReControllerAds";
    /**
     * Only one loading dialog exists at a time; showDialog replaces any earlier instance.
     */
    private static LoadingAdsDialog mDialog;
    private static DismissTask mDismissTask;
    /**
     * Each builder acts as a set of param names joined end to end. Appending "param_one" and then
     * "param_two" gives "param_oneparam_two", and membership is a substring test on that text.
     */
    private static StringBuilder adsLoaded = new StringBuilder();
    private static StringBuilder adsError = new StringBuilder();
    private static StringBuilder adsLoading = new StringBuilder();
    private static StringBuilder adsShowed = new StringBuilder();
    private static StringBuilder runAds = new StringBuilder();
    private static StringBuilder loadandrunads = new StringBuilder();
    /**
     * False when the purchase flag is set; read only in start, so setBilling does not change it
     * for the running session.
     */
    private static boolean isShowads = true;
    private static Handler handler = new Handler();
    /**
     * Set once the ad network reports status 1, which stops changeScreen from queueing the key-0
     * start param again.
     */
    private static boolean isDataLoaded = false;
    /**
     * Pending param for the key-0 screen; when it matches, checkTimeRunning waits 15 seconds
     * instead of 8.
     */
    private static String param_startapp = null;
    /**
     * Set from AdCenter.isIron once init finishes; with it set, clear keeps loaded flags and one
     * dismiss wipes them all.
     */
    private static boolean iron = false;
    private static boolean iron_loaded = false;
    /**
     * The single pending timeout; each checkTimeRunning call removes the previous one before
     * posting its own.
     */
    private static Runnable mRunnable;
    /**
     * Set by onLoaded and onAdOpened and cleared by onError; a true value stops a pending timeout
     * from closing the dialog.
     */
    private static boolean isLoadedRunApp = false;
    // key -> { ad param, activity class name }
    private static HashMap<Integer, String[]> listParamAds;
    /**
     * Written by changeScreen in onScreenCreated and consumed by onScreenStart, which then resets
     * it.
     */
    private static boolean isloadAndShowAds = false;
    private static String param_current = "";

    /**
     * Callbacks registered here run later and rely on the static state set up by start, such as
     * listParamAds and param_startapp.
     */
    private static void initAdsNetwork(final Activity context, String flurry) {
        try {
            Log.d(TAG, "initAdsNetwork");
            AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
            AdCenter.init(context, flurry, 10, new RequestListener() {

                @Override
                public void onFinish(int status, String data) {

                    // Queries, preloading and the push notification start only after AdCenter
                    // reports that init has finished.
                    QueryFlurry.funcQueryFlurry(context);
                    UtilsAd.funcLoadAds(context);
                    pushNotify(context);
                    Log.d(TAG, "status=" + status);

                    AdCenter.setAdListener(new AdsListener() {

                        @Override
                        public void onDismissed(String param) {
                            Log.d(TAG, "onDismissed  " + param + " ");
                            dismissDialog();
                            // A dismissed ad drops every flag for its param, so the next runAds
                            // for it has to load again.
                            clear(param);
                            if (iron) {
                                iron_loaded = false;
                                deleteAdsLoaded(param);
                            }

                        }

                        @Override
                        public void onError(String param, String message) {
                            // Any error also disarms the timeout guard, so a pending timeout can
                            // still close the dialog.
                            isLoadedRunApp = false;
                            Log.d(TAG, "onError " + param + ": " + message);
                            if (param.equals("run_app")){

                            }

                            // The error flag is recorded first; runAds checks it to skip waiting
                            // for a param that already failed.
                            setAdsError(param);

                            // Showing ads, or loads that a screen is waiting on, reset the param
                            // and close the dialog; a background preload only drops its loading
                            // flag so it can be tried again.
                            if (isAdsShowing(param)) {
                                clear(param);
                                dismissDialog();
                            } else if (isAdsLoading(param) && isRunAds(param)) {
                                clear(param);
                                dismissDialog();
                            } else if (isAdsLoading(param)){
                                deleteAdsLoading(param);
                            }

                        }

                        @Override
                        public void onLoaded(String param) {
                            isLoadedRunApp = true;
                            Log.d(TAG, "onLoaded  " + param + " run ads="
                                    + isRunAds(param) + " " + isAdsLoading(param));
                            if (iron) {
                                iron_loaded = true;
                            }
                            setAdsLoaded(param);
                            deleteAdsLoading(param);
                            // Load-and-run params are skipped here; only params whose screen asked
                            // to run them are shown, and only while ads are enabled.
                            if (isRunAds(param) && isShowads && !isAdsLoadAndRun(param)) {
                                showAds(mCurrentActivity, param);
                            }
                        }

                        @Override
                        public void onStartLoad(String param) {
                            Log.e("", "onStartLoad " + param);
                        }

                        @Override
                        public void onAdOpened(String params) {
                            isLoadedRunApp = true;
                            Log.e("", "onAdOpened " + params);
                        }

                    });

                    // Read after the listener is set, so the iron-dependent logic in the callbacks
                    // only differs once init has finished.
                    iron = AdCenter.isIron(context);

                    // Status 1 with ads enabled marks the data as loaded; any other result only
                    // closes the loading dialog.
                    if (status == 1 && isShowads) {
                        isDataLoaded = true;
                        boolean isShowMain = false;
                        // The start ad runs only when the current activity's class name equals the
                        // class stored for key 0, compared case-insensitively.
                        if (listParamAds != null && listParamAds.get(0) != null) {
                            String myClassStr = mCurrentActivity
                                    .getClass().getName();
                            if (myClassStr.equalsIgnoreCase(listParamAds.get(0)[1])) {
                                isShowMain = true;
                            }
                        }

                        // param_startapp is cleared after use so the start ad is not requested
                        // twice.
                        if (param_startapp != null && isShowMain) {
                            loadAndRunads(mCurrentActivity, param_startapp);
                            param_startapp = null;
                        } else {
                            dismissDialog();
                        }
                    } else {
                        dismissDialog();
                    }
                }

                @Override
                public void onScreenCreated(Object o) {
                    // Only Activity screens replace mCurrentActivity, while changeScreen is called
                    // for any screen object.
                    if (o instanceof Activity) {
                        mCurrentActivity = (Activity) o;
                        Log.d(TAG, mCurrentActivity.toString());
                    }
                    changeScreen(o);
                }

                @Override
                public void onScreenStart(Object o) {
                    if (o instanceof Activity) {
                        mCurrentActivity = (Activity) o;
                    }
                    // Acts on the param queued by changeScreen when this screen was created: it
                    // starts a load and marks the param to run once it is loaded.
                    if (isloadAndShowAds && !param_current.equals("")) {
                        loadAds(mCurrentActivity, param_current);
                        runAds(mCurrentActivity, param_current);
                    }
                    // Reset on every start, so a queued param runs at most once per creation.
                    isloadAndShowAds = false;
                }

                @Override
                public void onUpdate(boolean updated) {

                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the screen's class name in listParamAds and queues the first matching param for
     * onScreenStart; it returns at once without network or without the map.
     */
    public static void changeScreen(Object screen) {

        try {
            // Turns off the transition animation for activity screens.
            if (screen instanceof Activity) {
                ((Activity) screen).overridePendingTransition(0, 0);
            }
            String myClassStr = screen
                    .getClass().getName();

            Set<Map.Entry<Integer, String[]>> set = null;

            try {
                if (listParamAds == null)
                    return;
                if (!isNetworkAvailable(mCurrentActivity))
                    return;
                set = listParamAds.entrySet();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            for (Map.Entry<Integer, String[]> entry : set) {

                try {

                    if (myClassStr
                            .equalsIgnoreCase(entry.getValue()[1])) {

                        // The key-0 entry is queued only before init data has loaded and while no
                        // start param is pending; after that it is ignored.
                        if (entry.getKey() == 0) {
                            if (isDataLoaded)
                                return;
                            if (param_startapp != null) {
                                return;
                            }

                            if (param_startapp == null) {
                                param_startapp = listParamAds.get(0)[0];
                            }

                        }

                        Log.d(TAG, " entry" + entry.getValue()[0]
                                + " ");
                        // Both values are read and reset by onScreenStart.
                        isloadAndShowAds = true;
                        param_current = entry.getValue()[0];
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before the callbacks fire, because it creates listParamAds and sets isShowads. Each
     * entry maps a key to an ad param and an activity class name.
     */
    static void start(Activity context, String flurry) {
        Log.d(TAG, "START");
        mCurrentActivity = context;
        listParamAds = new HashMap<>();
        listParamAds.put(1, new String[]{"run_app", "com.elmerio.faceswap.videoeditor.newimage.NewImageActivity"});
        listParamAds.put(2, new String[]{"param_one", "com.elmerio.faceswap.videoeditor.promo.PromoActivity"});
        listParamAds.put(3, new String[]{"param_two", "com.elmerio.faceswap.videoeditor.newimage.ImageGalleryActivity"});
        listParamAds.put(4, new String[]{"param_three", "com.elmerio.faceswap.videoeditor.search.SearchActivity"});

        // Ads stay off for the whole session when the "a" flag in the purchase preferences is
        // true.
        isShowads = !isBuy(context, "a");
        isDataLoaded = false;

        // Without a network the ad network is not initialised at all and the app goes straight to
        // the main screen.
        if (isNetworkAvailable(mCurrentActivity)) {

            if (isShowads) {

                if (listParamAds.get(0) != null && param_startapp==null) {
                    param_startapp = listParamAds.get(0)[0];
                }

                // The loading dialog is shown only when a start param exists or a key-0 entry is
                // configured.
                if (param_startapp != null || listParamAds.get(0) != null) {
                    showDialog(mCurrentActivity);

                }
            }

            initAdsNetwork(context, flurry);
        } else {
            iReSDK.showMainAct(context);
        }
    }


    /**
     * Marks the param both as run and as load-and-run, starts one combined load, and arms the
     * timeout. If a load is already in flight, only the timeout is re-armed.
     */
    public static void loadAndRunads(Activity act, String param) {
        mCurrentActivity = act;
        if (isShowads && isNetworkAvailable(act)) {
            if (!isAdsLoading(param)) {
                showDialog(act);
                setRunAds(param);
                setAdsLoadAndRun(param);
                loadAndShowAds(act, param);
            }
            checkTimeRunning(param);
        } else {
            // With ads off or no network, the param is reset so a later call starts from nothing.
            clear(param);
            dismissDialog();
        }
    }

    /**
     * Skipped when the param is already loaded or loading, so repeated calls do not start a second
     * request.
     */
    private static void loadAndShowAds(Activity act, String param) {
        try {
            if (!isAdsLoaded(param) && !isAdsLoading(param) && isShowads) {
                setAdsLoading(param);
                AdCenter.loadAndShow(act, param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Params in this set are excluded from the show in onLoaded and are checked by the timeout.
     */
    private static void setAdsLoadAndRun(String param) {
        try {
            if (loadandrunads.indexOf(param) == -1) {
                loadandrunads.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isAdsLoadAndRun(String param) {
        return loadandrunads.indexOf(param) != -1;
    }

    private static void deleteLoadAndRunAds(String param) {
        try {
            int i = loadandrunads.indexOf(param);
            if (i < 0)
                return;
            loadandrunads.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the param as wanted and then acts on its current state: show if loaded, give up on a
     * recorded error, wait with the dialog and timeout if it is loading, or reset otherwise.
     */
    public static void runAds(Activity act, String param) {
        mCurrentActivity = act;
        setRunAds(param);
        Log.d(TAG, "start runAds " + isAdsLoaded(param) + " "
                + isAdsLoading(param) + " " + act.toString());
        if (isAdsLoaded(param) && isShowads && isNetworkAvailable(act)) {

            Log.d(TAG, "start runAds1 " + isAdsLoaded(param) + " "
                    + isAdsLoading(param) + " " + act.toString());
            showAds(act, param);
            Log.d(TAG, "runAds ok");
        } else if (isAdsError(param)) {
            if (!iron) {
                clear(param);
            }
            dismissDialog();
        } else if (isAdsLoading(param) && isNetworkAvailable(act)) {
            checkTimeRunning(param);
            if (isNetworkAvailable(act) && isShowads) {
                Log.d(TAG, "loading now");
                showDialog(act);
            }
        } else {
            clear(param);
            dismissDialog();
        }
    }

    private static void pushNotify(final Activity context) {
        PushUtil.startSpecial(context, 100, "title", "content", -1, 10, "#000000", "#000000", "callback", "com.obvatra.ireface.acts.MySplashActivity");
    }

    /**
     * Both overloads use the "iron_banner" placement and skip banners once ads are bought; this
     * one passes the "native_banner" name, the other passes a RelativeLayout found by that name.
     */
    public static void setBanner(final Activity act) {
        if (!isBuy(act, "a")) {
            AdCenter.showBanner("iron_banner", act, "native_banner", null);
        }
    }

    public static void setBanner(final Activity act, View view) {
        if (!isBuy(act, "a")) {
            AdCenter.showBanner("iron_banner", act, (RelativeLayout) view.findViewById(FindViewID.findViewId(act, "native_banner")), null);
        }
    }

    /**
     * Reads a boolean from the "pref_a" preferences file and defaults to false when the key is
     * absent.
     */
    public static boolean isBuy(Context mContext, String param) {
        SharedPreferences pref = mContext.getSharedPreferences("pref_" + "a", 0);
        return pref.getBoolean(param, false);
    }

    private static void setBuy(Context mContext, String param, boolean b) {
        SharedPreferences pref = mContext.getSharedPreferences("pref_" + "a", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(param, b);
        editor.apply();
    }

    /**
     * Only a true value has effect: flags are cleared, ads are disabled in AdCenter, and the
     * purchase is saved asynchronously with apply.
     */
    public static void setBilling(Context context, boolean isBuy) {
        if (isBuy) {

            clearAll();
            AdCenter.setEnableAds(false);
            setBuy(context, "a", isBuy);
        }
    }

    /**
     * Shows a full-screen dialog that cannot be cancelled. It returns without showing when the
     * activity is finishing or ads are bought.
     */
    private static void showDialog(final Activity act) {
        Log.d(TAG, "showDialog 1" + act.isFinishing());
        if (act == null || act.isFinishing())
            return;

        try {
            if (isBuy(act, "a"))
                return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Any earlier dialog is closed and dropped before a new one is made for this activity.
            if (mDialog != null) {
                mDialog.cancel();
                mDialog.dismiss();
                mDialog = null;
            }
            mDialog = new LoadingAdsDialog(act,
                    android.R.style.Theme_Light_NoTitleBar_Fullscreen);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(false);
            // The local copy lets the timer check that no newer dialog has replaced this one.
            final LoadingAdsDialog dialog = mDialog;
            act.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "showDialog 3");

                    mDialog.show();
                    // Dismiss the loading dialog after 10 seconds at the latest, unless a newer
                    // one took its place
                    new CountDownTimer(10000, 100) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            if (mDialog == dialog) {
                                dismissDialog();
                            }
                        }
                    }.start();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dismissal goes through an AsyncTask so that it happens in onPostExecute; a task still
     * pending is cancelled and replaced. It does nothing when no dialog is showing.
     */
    public static void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            if (mDismissTask != null) {
                if (!mDismissTask.isCancelled()) {
                    mDismissTask.cancel(true);
                }
                mDismissTask = null;
            }
            mDismissTask = new DismissTask();
            mDismissTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * A param that is already showing, or one shown while ads are off, gets reset instead of shown
     * a second time.
     */
    public static void showAds(Activity act, String param) {
        Log.d(TAG, "show ads " + param + " " + isAdsShowing(param) + " " + isShowads + " " + act.isFinishing());
        if (!isAdsShowing(param) && act != null && isShowads) {
            Log.d(TAG, "show ads1 " + param);
            AdCenter.showAds(act, param);
            setAdsShowing(param);
        } else {
            clear(param);
            dismissDialog();
        }
    }

    public static void loadAds(Activity act, String param) {
        try {
            Log.d(TAG, "start loadAds: " + param + " "
                    + isAdsLoaded(param) + " "
                    + isAdsLoading(param) + " "
                    + isShowads + " " + iron);
            // Loads only when the param is not loaded, or when in iron mode an ad has already
            // loaded, and only if nothing is in flight, ads are on and there is a network.
            if ((!isAdsLoaded(param) || (iron && iron_loaded)) && !isAdsLoading(param) && isShowads && isNetworkAvailable(act)) {
                Log.d(TAG, "start loadAds1: " + param + " "
                        + isAdsLoaded(param) + " "
                        + isAdsLoading(param) + " "
                        + isShowads);
                setAdsLoading(param);
                AdCenter.loadAds(act, param);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void setRunAds(String param) {
        try {
            if (runAds.indexOf(param) == -1) {
                runAds.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void setAdsLoaded(String param) {
        try {
            if (adsLoaded.indexOf(param) == -1) {
                adsLoaded.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void setAdsError(String param) {
        try {
            if (adsError.indexOf(param) == -1) {
                adsError.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void setAdsShowing(String param) {
        try {
            if (adsShowed.indexOf(param) == -1) {
                adsShowed.append(param);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the other setters this one has no try block.
     */
    private static void setAdsLoading(String param) {
        if (adsLoading.indexOf(param) == -1) {
            adsLoading.append(param);
        }
    }

    private static boolean isAdsLoaded(String param) {
        return adsLoaded.indexOf(param) != -1;
    }

    private static boolean isAdsError(String param) {
        boolean rs = false;
        try {
            rs = adsError.indexOf(param) != -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rs;
    }

    private static boolean isAdsLoading(String param) {
        return adsLoading.indexOf(param) != -1;
    }

    private static boolean isRunAds(String param) {
        return runAds.indexOf(param) != -1;
    }

    private static boolean isAdsShowing(String param) {
        return adsShowed.indexOf(param) != -1;
    }

    /**
     * In iron mode one dismissal empties the whole loaded set, whatever the param.
     */
    private static void deleteAdsLoaded(String param) {
        try {
            if (iron) {
                adsLoaded.setLength(0);
                return;
            }

            int i = adsLoaded.indexOf(param);
            if (i < 0)
                return;
            adsLoaded.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteRunAds(String param) {
        try {
            int i = runAds.indexOf(param);
            if (i < 0)
                return;
            runAds.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts a delayed check on the shared Handler: 8000 ms by default, or 15000 ms when param is
     * the pending start param.
     */
    private static void checkTimeRunning(final String param) {
        try {
            if (handler != null && mRunnable != null) {
                handler.removeCallbacks(mRunnable);
                mRunnable = null;
            }
            int milliseconds = 8000;
            if (param_startapp != null && param.equals(param_startapp)) {
                milliseconds = 15000;
            }

            mRunnable = new Runnable() {

                @Override
                public void run() {
                    // Acts only if nothing loaded or opened meanwhile and the param is still a
                    // load-and-run param, or still wanted but not loaded.
                    if (mCurrentActivity != null && !isLoadedRunApp && ((isRunAds(param) && !isAdsLoaded(param)) || isAdsLoadAndRun(param))) {
                        Log.d(TAG, "Timeout: " + param);
                        // For "run_app" the timeout also opens the main screen, so startup goes on
                        // without the ad.
                        if (param.equals("run_app")) {
                            iReSDK.showMainAct(mCurrentActivity);
                        }

                        clear(param);
                        dismissDialog();
                    }
                }
            };
            if (handler != null) {
                handler.postDelayed(mRunnable, milliseconds);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets loaded, error, loading and run flags; the showing and load-and-run sets are left as
     * they are.
     */
    private static void clearAll() {
        try {
            if (adsLoaded != null) {
                adsLoaded.setLength(0);
            }
            if (adsError != null) {
                adsError.setLength(0);
            }
            if (adsLoading != null) {
                adsLoading.setLength(0);
            }
            if (runAds != null) {
                runAds.setLength(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the param from every set except loaded in iron mode, where loaded flags are dropped
     * only in onDismissed.
     */
    public static void clear(String param) {
        if (!iron) {
            deleteAdsLoaded(param);
        }
        deleteAdsError(param);
        deleteAdsLoading(param);
        deleteAdsShowing(param);
        deleteRunAds(param);
        deleteLoadAndRunAds(param);
    }

    /**
     * Has no background work; it exists so the dialog is dismissed in onPostExecute after the task
     * completes.
     */
    private static class DismissTask extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {

                if (mDialog != null && mDialog.isShowing()) {
                    Log.d(TAG, "DissmissDialog");
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteAdsShowing(String param) {
        try {
            int i = adsShowed.indexOf(param);
            if (i < 0)
                return;
            adsShowed.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteAdsError(String param) {
        try {
            int i = adsError.indexOf(param);
            if (i < 0)
                return;
            adsError.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void deleteAdsLoading(String param) {
        try {
            int i = adsLoading.indexOf(param);
            if (i < 0)
                return;
            adsLoading.delete(i, i + param.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for an active, connected network; a missing ConnectivityManager or no
     * active network gives false.
     */
    private static boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
