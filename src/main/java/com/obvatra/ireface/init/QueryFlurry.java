package com.obvatra.ireface.init;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvatra.ireface.morea.MoreAppObject;
import com.obvatra.ireface.query.SecurityUtils;
import com.obvatra.ireface.updatea.UpdatedModel;
import com.flurry.android.FlurryConfig;
import com.flurry.android.FlurryConfigListener;
import com.video.al.AdCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches remote config through FlurryConfig and parses update info, a more-apps list and ad ids.
 * Ids are stored in the private SharedPreferences file named after the package.
 */
public class QueryFlurry {
    public static String TAG = QueryFlurry.class.getName();
    public static ArrayList<MoreAppObject> listMoreAppObject = new ArrayList<>();
    public static ArrayList<UpdatedModel> mListUpdateVersion = new ArrayList<>();
    private static boolean isCheckQuery = false;
    private static boolean isCheckChangeScreen = false;
    private static FlurryConfigListener configListener;
    private static final String ID_BANNER_ADMOB = "ID_BANNER_ADMOB";
    private static final String ID_NATIVE_ADMOB = "ID_NATIVE_ADS";
    private static final String ID_NATIVE_BANNER_ADMOB = "ID_NATIVE_BANNER_ADMOB";
    private static final String ID_BANNER_FB = "ID_BANNER_FB";
    private static final String ID_NATIVE_FB = "ID_NATIV E_FB";
    private static final String ID_NATIVE_BANNER_FB = "ID_NATIVE_BANNER_FB";
    private static final String CHECK_FB = "CHECK_FB";
    private static final String NUMBER_BACK_APP = "NUMBER_BACK_APP";
    private static final String NUMBER_BACK_FILE = "NUMBER_BACK_FILE";
    private static final String TYPE_FAN_BANNER = "TYPE_FAN_BANNER";
    private static final String TYPE_FAN_NATIVE = "TYPE_FAN_NATIVE";

    /**
     * Both flags are reset on each call, so a new fetch can again parse once and switch screens
     * once.
     */
    static void funcQueryFlurry(final Activity activity) {
        try {
            isCheckQuery = false;
            isCheckChangeScreen = false;
            final FlurryConfig mFlurryConfig = FlurryConfig.getInstance();
            // Only the latest call's listener stays, so an earlier activity hears no later fetch.
            if (configListener != null) mFlurryConfig.unregisterListener(configListener);
            configListener = new FlurryConfigListener() {
                @Override
                public void onFetchSuccess() {
                    // Fetched values are readable only after activation. Parsing therefore runs
                    // from onActivateComplete, not here.
                    mFlurryConfig.activateConfig();
                    Log.e("TAGGGGG", "onFetchSuccess");
                }

                @Override
                public void onFetchNoChange() {
                    // The config already active stays, and the main screen follows, once.
                    showMainOnce(activity);
                }

                @Override
                public void onFetchError(boolean b) {
                    Log.e("TAGGGGG", "onFetchError");
                    // On a fetch error the main screen is shown at most once per funcQueryFlurry
                    // call.
                    showMainOnce(activity);
                }

                @Override
                public void onActivateComplete(boolean b) {
                    Log.e("TAGGGGG", "onActivateComplete");
                    // Guards against parsing twice if activation completes more than once.
                    // initData catches its own exceptions, so the flag is always set afterwards.
                    if (!isCheckQuery) {
                        initData(mFlurryConfig, activity);
                        isCheckQuery = true;
                    }
                    // With the config read, the main screen follows, once, as after an error.
                    showMainOnce(activity);
                }
            };
            mFlurryConfig.registerListener(configListener);
            // The listener is registered before the fetch starts, so no callback can be missed.
            mFlurryConfig.fetchConfig();
        } catch (Exception ex) {
            Log.e("TAGGGGG", "Exception__total: " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Whichever fetch outcome comes first shows the main screen; later ones in the same
     * funcQueryFlurry call do nothing.
     */
    private static void showMainOnce(Activity activity) {
        if (!isCheckChangeScreen) {
            isCheckChangeScreen = true;
            iReSDK.showMainAct(activity);
        }
    }

    /**
     * All steps run in order inside one try block. A failure at any step skips every later step.
     * For example, a bad "update" entry means no more-apps entries and no ad ids get saved.
     */
    private static void initData(FlurryConfig mFlurryConfig, Activity activity) {
        try {
            String strQueryUpdateFlurry = mFlurryConfig.getString("update", "");
            String strDecodeUpdateFlurry = SecurityUtils.decode(strQueryUpdateFlurry);
            JSONObject jsonObject = new JSONObject(strDecodeUpdateFlurry);
            UpdatedModel updateAppObject = new UpdatedModel();
            updateAppObject.setTitle(jsonObject.getString("title"));
            updateAppObject.setDes(jsonObject.getString("des"));
            updateAppObject.setStatus(jsonObject.getInt("status"));
            updateAppObject.setUrl(jsonObject.getString("url"));
            updateAppObject.setForce(jsonObject.getBoolean("force"));
            updateAppObject.setVersionCode(jsonObject.getInt("version_code"));
            // Each successful run appends to these static lists. This class never clears them, so
            // repeated runs add more entries.
            mListUpdateVersion.add(updateAppObject);
            String strQueryFlurry = mFlurryConfig.getString("ma", "-1");
            String strDecodeFlurry = SecurityUtils.decode(strQueryFlurry);
            JSONObject jsonObj = new JSONObject(strDecodeFlurry);
            JSONArray jsArray = jsonObj.getJSONArray("apps");
            // Every app entry needs all eight keys. "priority" arrives as a string and is parsed
            // to int, so a non-numeric value throws and stops this loop and everything after it.
            for (int i = 0, size = jsArray.length(); i < size; i++) {
                JSONObject mObject = jsArray.getJSONObject(i);
                MoreAppObject moreAppObject = new MoreAppObject(
                        mObject.getString("pkm"),
                        mObject.getString("icon"),
                        mObject.getString("des"),
                        mObject.getString("cover"),
                        mObject.getString("title"),
                        Integer.parseInt(mObject.getString("priority")),
                        mObject.getString("numberRate"),
                        mObject.getString("totalDownload")
                );
                listMoreAppObject.add(moreAppObject);
            }
            // The AdCenter string must be JSON with an "ads" array. Each entry's "type" decides
            // where its "id" is stored, and any other type is ignored. With several entries of one
            // type, the last one wins.
            String nativeId = AdCenter.getID("Native", "run_app", activity);
            JSONObject jsonNative = new JSONObject(nativeId);
            JSONArray ArrNative = jsonNative.getJSONArray("ads");
            for (int j = 0; j < ArrNative.length(); j++) {
                JSONObject jsonGetIDNative = ArrNative.getJSONObject(j);
                // For "fb", the type string itself is saved as the native flag, so that flag reads
                // "fb" instead of its default "1".
                if (jsonGetIDNative.getString("type").equals("fb")) {
                    setIdNativeFacebook(activity, jsonGetIDNative.getString("id"));
                    setEnableNativeFAN(activity, jsonGetIDNative.getString("type"));
                } else if (jsonGetIDNative.getString("type").equals("admob")) {
                    setIdNativeAdMob(activity, jsonGetIDNative.getString("id"));
                }
            }
            // Banner ids follow the same rules as the native ids above.
            String bannerId = AdCenter.getID("Banner", "run_app", activity);
            JSONObject jsonBanner = new JSONObject(bannerId);
            JSONArray ArrBanner = jsonBanner.getJSONArray("ads");
            for (int j = 0; j < ArrBanner.length(); j++) {
                JSONObject jsonGetIDBanner = ArrBanner.getJSONObject(j);
                if (jsonGetIDBanner.getString("type").equals("fb")) {
                    setIdBannerFacebook(activity, jsonGetIDBanner.getString("id"));
                    setEnableBannerFAN(activity, jsonGetIDBanner.getString("type"));
                } else if (jsonGetIDBanner.getString("type").equals("admob")) {
                    setIdBannerAdMob(activity, jsonGetIDBanner.getString("id"));
                }
            }
            // The native-banner id comes from the "nb" config entry, decoded the same way as
            // "update" and "ma".
            String strDecodeNB = SecurityUtils.decode(mFlurryConfig.getString("nb", "1"));
            JSONObject jsonNativeBanner = new JSONObject(strDecodeNB);
            setIdNativeBannerFacebook(activity, jsonNativeBanner.getString("id"));
            Log.e("TAGGGGG", "jsonNativeBanner: " + jsonNativeBanner.getString("id"));
        } catch (Exception e) {
            Log.e("TAGGGGG", "Exception_onActivateComplete: " + e.getMessage());
            e.printStackTrace();
        }

    }

    //Save ID

    private static void setIdBannerFacebook(Activity activity, String idAds) {
        // All values go to one preferences file per package. apply writes asynchronously, but a
        // read right after it already sees the new value in memory.
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ID_BANNER_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeFacebook(Activity activity, String idAds) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ID_NATIVE_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeBannerFacebook(Activity activity, String idAds) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ID_NATIVE_BANNER_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeBannerAdMob(Activity activity, String idAds) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ID_NATIVE_BANNER_ADMOB, idAds);
        editor.apply();
    }

    private static void setEnableFB(Activity activity, String idAds) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CHECK_FB, idAds);
        editor.apply();
    }

    private static void setIdNativeAdMob(Activity activity, String idAds) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ID_NATIVE_ADMOB, idAds);
        editor.apply();
    }

    private static void setIdBannerAdMob(Activity activity, String idAds) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(ID_BANNER_ADMOB, idAds);
        editor.apply();
    }


    //Get ID

    public static String getIdBannerFB(Activity activity) {
        // Returns "" when nothing has been saved, for example before the first successful config
        // parse.
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(ID_BANNER_FB, "");
    }

    public static String getIdNativeFB(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(ID_NATIVE_FB, "");
    }

    public static String getIdNativeBannerFB(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(ID_NATIVE_BANNER_FB, "");
    }

    public static String getIdNativeBannerAdMob(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(ID_NATIVE_BANNER_ADMOB, "");
    }

    public static String getEnableFB(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(CHECK_FB, "");
    }

    public static String getIdBannerAdMob(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(ID_BANNER_ADMOB, "");
    }

    public static String getIdNativeAdMob(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(ID_NATIVE_ADMOB, "");
    }

    public static void setNumberBackApp(Activity activity, int numberBack) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(NUMBER_BACK_APP, numberBack);
        editor.apply();
    }

    public static int getNumberBackApp(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Both back counters read 1 when unset.
        return settings.getInt(NUMBER_BACK_APP, 1);
    }

    public static void setNumberBackFile(Activity activity, int numberBack) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(NUMBER_BACK_FILE, numberBack);
        editor.apply();
    }

    public static int getNumberBackFile(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getInt(NUMBER_BACK_FILE, 1);
    }

    public static void setEnableBannerFAN(Activity activity, String typeFAN) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TYPE_FAN_BANNER, typeFAN);
        editor.apply();
    }

    public static String getEnableBannerFAN(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Unset flags read "1". initData only ever stores "fb" into them.
        return settings.getString(TYPE_FAN_BANNER, "1");
    }

    public static void setEnableNativeFAN(Activity activity, String typeFAN) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TYPE_FAN_NATIVE, typeFAN);
        editor.apply();
    }

    public static String getEnableNativeFAN(Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        return settings.getString(TYPE_FAN_NATIVE, "1");
    }
}
