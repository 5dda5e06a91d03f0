/*
 * Static shortcuts over named SharedPreferences files. Each call opens the file by name in
 * multi-process mode, and the writers save with commit, which blocks until the write is done; its
 * result is ignored.
 */
package net.sylavel.klpga.banner;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesHelper {

    public static Map<String, ?> getAll(Context context, String preference) {
        return context.getSharedPreferences(preference, Context.MODE_MULTI_PROCESS).getAll();
    }

    public static String getString(Context context, String preference, String key) {
        SharedPreferences pref = context.getSharedPreferences(preference, Context.MODE_MULTI_PROCESS);
        // An absent key reads as an empty string.
        return pref.getString(key, "");
    }

    public static void putString(Context context, String preference, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(preference, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void remove(Context context, String preference, String key) {
        SharedPreferences pref = context.getSharedPreferences(preference, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.commit();
    }

    public static void clear(Context context, String preference) {
        SharedPreferences pref = context.getSharedPreferences(preference, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        edit.commit();
    }
}
