/*
 * Wraps one private SharedPreferences file whose name comes from a string resource. It offers
 * boolean permission and login flags plus free-form string entries. Every write opens its own
 * editor and calls commit, which writes synchronously, so the value is persisted before the method
 * returns. Flags default to false, and missing strings read as null.
 */
package com.belvirix.belvirix;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    SharedPreferences sharedPreferences;
    Context context;

    public PreferenceManager(Context context) {
        this.context = context;
        this.sharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_file_key), Context.MODE_PRIVATE);
    }

    public void updatePermissionPreference(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getString(R.string.permissionStatusKey), value);
        editor.commit();
    }

    public boolean getPermissionPreference() {
        return sharedPreferences.getBoolean(context.getString(R.string.permissionStatusKey), false);
    }

    public boolean getLoginPreference() {
        return sharedPreferences.getBoolean(context.getString(R.string.loginStatusKey), false);
    }

    public void updateLoginPreference(boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getString(R.string.loginStatusKey), value);
        editor.commit();
    }

    public void updatePreference(String key, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getPreference(String key) {
        // An absent key comes back as null rather than an empty string, so callers must check for
        // it before use.
        return sharedPreferences.getString(key,null);
    }

    public void removePreference(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }
}
