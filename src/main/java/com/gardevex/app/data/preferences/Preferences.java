/*
 * Wraps one private SharedPreferences file, named after the package, for four string values:
 * domain, install referrer, push token and advertising id. Each save uses commit, which writes
 * synchronously and returns a result that is ignored here. Each getter returns an empty string
 * when the key was never written, so callers test isEmpty rather than null.
 */
package com.gardevex.app.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static String KEY_DOMAIN = "Domain";
    private static String KEY_INSTALL_REFERRER = "InstallReferrer";
    private static String KEY_PUSH_TOKEN = "PushToken";
    private static String KEY_ADVERTISING_ID = "AdvertisingId";
    private SharedPreferences preferences;

    public Preferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void saveAdvertisingId(String id) {
        // commit blocks the calling thread until the value is written to disk.
        preferences.edit().putString(KEY_ADVERTISING_ID, id).commit();
    }

    public String getAdvertisingId() {
        return preferences.getString(KEY_ADVERTISING_ID, "");
    }

    public void saveToken(String token) {
        preferences.edit().putString(KEY_PUSH_TOKEN, token).commit();
    }

    public String getToken() {
        return preferences.getString(KEY_PUSH_TOKEN, "");
    }

    public void saveInstallReferrer(String extra) {
        preferences.edit().putString(KEY_INSTALL_REFERRER, extra).commit();
    }

    public String getInstallReferer() {
        // The key is spelled InstallReferrer although the method name differs.
        return preferences.getString(KEY_INSTALL_REFERRER, "");
    }

    public void saveDomain(String domain) {
        preferences.edit().putString(KEY_DOMAIN, domain).commit();
    }

    public String getDomain() {
        return preferences.getString(KEY_DOMAIN, "");
    }

}
