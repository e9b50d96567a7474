/*
 * Stores and reads one token string in the app-wide private preferences file COMMON_PREF, obtained
 * through ByodApplication's static accessor on every call.
 */
package com.torreren.tzw.torreren.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torreren.tzw.torreren.ByodApplication;

public class Preference {

    private static final String COMMON_PREF = "COMMON_PREF";

    private static final String TOKEN = "TOKEN";

    public void setToken(String token) {
        // apply writes to disk asynchronously, so getToken sees the new value at once while the
        // disk write finishes later.
        getCommonSharedPreferences().edit().putString(TOKEN, token).apply();
    }

    public String getToken() {
        // Returns an empty string, not null, when no token was saved.
        return getCommonSharedPreferences().getString(TOKEN, "");
    }

    private SharedPreferences getCommonSharedPreferences() {
        return ByodApplication.getApplication().getSharedPreferences(COMMON_PREF, Context.MODE_PRIVATE);
    }

}
