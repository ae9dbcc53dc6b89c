package com.galsabex.ski.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存 (one SharedPreferences file, "ski"); keys in PreferencesKey, plus the per-username
 * contact flag.
 */
public class PreferencesHelper {
	private static final String FILE_NAME = "ski";
	private SharedPreferences preferences;

	private PreferencesHelper(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static PreferencesHelper get(Context context) {
		return new PreferencesHelper(context);
	}

	/**
	 * The saved text, or "" when nothing was saved under key.
	 */
	public String getString(String key) {
		return preferences.getString(key, "");
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	// commit() writes at once, so the next read sees the value.
	public void put(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void put(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
