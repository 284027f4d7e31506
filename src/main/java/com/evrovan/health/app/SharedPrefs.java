/*
 * Wraps one named, private SharedPreferences file with typed get and put helpers; a subclass
 * chooses the file through the constructor's name.
 */
package com.evrovan.health.app;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefs {
	private SharedPreferences prefs = null;
	protected SharedPrefs(Context context, String name) {
		// The file is opened from the application context rather than the context passed in.
		prefs = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns a new editor; its changes are kept only after the caller commits or applies them.
	 */
	public SharedPreferences.Editor getEditor() {
		return prefs.edit();
	}
	
	/**
	 * The setters use commit(), which writes to disk synchronously on the calling thread.
	 */
	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
	
	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
	
	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}
	
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
	
	public void putBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
	
	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
	
	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	/**
	 * Returns the stored primitive autoboxed into a Long.
	 */
	public Long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}
}
