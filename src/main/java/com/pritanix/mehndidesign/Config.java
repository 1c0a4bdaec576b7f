package com.pritanix.mehndidesign;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences "mehndidesign" (the file HomeActivity opens).
 */
public class Config {

	private final SharedPreferences pref;

	public Config(Context context) {
		pref = context.getSharedPreferences("mehndidesign", Context.MODE_PRIVATE);
	}

	/** The value stored under key, or null when there is none. */
	public String getLocal(String key) {
		return pref.getString(key, null);
	}
}
