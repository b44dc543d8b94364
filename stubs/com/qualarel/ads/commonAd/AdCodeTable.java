// Stand-in for the ad SDK's configuration table: reads its settings from the bundled asset
// adcodetable.json instead of the ad server.
package com.qualarel.ads.commonAd;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public class AdCodeTable {

    public enum ADCODETABLE_STATE {
        NOT_LOADED, LOADING, LOAD_SUCCESS, LOAD_ERROR
    }

    private static final AdCodeTable instance = new AdCodeTable();
    private ADCODETABLE_STATE state = ADCODETABLE_STATE.NOT_LOADED;
    private JSONObject config = new JSONObject();

    public static AdCodeTable getInstance() {
        return instance;
    }

    public ADCODETABLE_STATE getState() {
        return state;
    }

    /** Reads assets/adcodetable.json; LOAD_ERROR when it is missing or not a JSON object. */
    public void load(Context context) {
        JSONObject json = null;
        try (InputStream in = context.getAssets().open("adcodetable.json")) {
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            e.printStackTrace();
        }
        load(json);
    }

    /** Takes a configuration as loaded; null counts as a failed load. */
    public void load(JSONObject json) {
        config = json == null ? new JSONObject() : json;
        state = json == null ? ADCODETABLE_STATE.LOAD_ERROR : ADCODETABLE_STATE.LOAD_SUCCESS;
    }

    public static boolean isAdsDisabled() {
        return getBoolean("ads_disabled", false);
    }

    public static int getInt(String key, int defaultValue) {
        return instance.config.optInt(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return instance.config.optString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return instance.config.optBoolean(key, defaultValue);
    }
}
