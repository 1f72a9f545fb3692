/*
 * Wraps the app's private SharedPreferences file "preferencias" with string and boolean reads,
 * writes and removal. Each change opens its own editor and calls apply, which updates memory at
 * once and writes to disk in the background. A read right after a write therefore already sees the
 * new value.
 */
package com.talvitia.barbersalcedo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private SharedPreferences preferences;

    public Preferences(Context context) {
        preferences = context.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    public String getString(String key, String default_value) {
        return preferences.getString(key, default_value);
    }

    public boolean getBoolean(String key, boolean default_value) {
        return preferences.getBoolean(key, default_value);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
