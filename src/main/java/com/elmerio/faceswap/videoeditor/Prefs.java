package com.elmerio.faceswap.videoeditor;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.Observable;

/**
 * The app's stored settings and counters. "" and "Original" as the selected face mean no face of
 * the user's own.
 */
public class Prefs {
    private static final String SELECTED_FACE_ID = "selected_face_id";
    private static final String APP_LAST_VERSION_NUMBER = "app_last_version_number";
    private static final String PROMO_AND_GIF_SWAPS_COUNT = "promo_and_gif_swaps_count";
    private static final String BLOCKER_DIALOG_SHOWN = "blocker_dialog_shown";
    private static final String PROMO_SAVED_COUNT = "promo_saved_count";
    private static final String BRO_SUBSCRIPTION_PURCHASED_TIME = "bro_subscription_purchased_time";
    private static final String INSTANCE_ID = "instance_id";
    private static final String SEARCH_HISTORY = "search_history";
    private static final String TENOR_SEARCH_HISTORY = "tenor_search_history";

    private final SharedPreferences prefs;

    public Prefs(Context context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Emits the key of each preference changed while subscribed.
     */
    public Observable<String> changes() {
        return Observable.create(emitter -> {
            SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> emitter.onNext(key);
            prefs.registerOnSharedPreferenceChangeListener(listener);
            emitter.setCancellable(() -> prefs.unregisterOnSharedPreferenceChangeListener(listener));
        });
    }

    public String getSelectedFaceId() {
        return prefs.getString(SELECTED_FACE_ID, "");
    }

    public void setSelectedFaceId(String value) {
        prefs.edit().putString(SELECTED_FACE_ID, value).apply();
    }

    /**
     * True on a fresh install, until Home stores the app version.
     */
    public boolean getShouldShowOnboarding() {
        return getAppLastVersionNumber() == -1;
    }

    public int getAppLastVersionNumber() {
        return prefs.getInt(APP_LAST_VERSION_NUMBER, -1);
    }

    public void setAppLastVersionNumber(int value) {
        prefs.edit().putInt(APP_LAST_VERSION_NUMBER, value).apply();
    }

    public int getPromoAndGifSwapsCount() {
        return prefs.getInt(PROMO_AND_GIF_SWAPS_COUNT, 0);
    }

    public void setPromoAndGifSwapsCount(int value) {
        prefs.edit().putInt(PROMO_AND_GIF_SWAPS_COUNT, value).apply();
    }

    public boolean getBlockerDialogShown() {
        return prefs.getBoolean(BLOCKER_DIALOG_SHOWN, false);
    }

    public void setBlockerDialogShown(boolean value) {
        prefs.edit().putBoolean(BLOCKER_DIALOG_SHOWN, value).apply();
    }

    public int getPromoSavedCount() {
        return prefs.getInt(PROMO_SAVED_COUNT, 0);
    }

    public void setPromoSavedCount(int value) {
        prefs.edit().putInt(PROMO_SAVED_COUNT, value).apply();
    }

    public long getBroSubscriptionPurchasedTime() {
        return prefs.getLong(BRO_SUBSCRIPTION_PURCHASED_TIME, 0L);
    }

    public void setBroSubscriptionPurchasedTime(long value) {
        prefs.edit().putLong(BRO_SUBSCRIPTION_PURCHASED_TIME, value).apply();
    }

    public String getInstanceId() {
        return prefs.getString(INSTANCE_ID, null);
    }

    public void setInstanceId(String value) {
        prefs.edit().putString(INSTANCE_ID, value).apply();
    }

    /**
     * A JSON array of strings, or null before the first search.
     */
    public String getSearchHistory() {
        return prefs.getString(SEARCH_HISTORY, null);
    }

    public void setSearchHistory(String value) {
        prefs.edit().putString(SEARCH_HISTORY, value).apply();
    }

    public String getTenorSearchHistory() {
        return prefs.getString(TENOR_SEARCH_HISTORY, null);
    }

    public void setTenorSearchHistory(String value) {
        prefs.edit().putString(TENOR_SEARCH_HISTORY, value).apply();
    }
}
