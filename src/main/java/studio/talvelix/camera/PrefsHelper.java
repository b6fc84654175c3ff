/*
 * Static wrappers that read and write typed values in one private SharedPreferences file named
 * Macroshooting. Each put opens an editor, sets one key and calls apply, which updates memory at
 * once and writes to disk in the background. Each get returns the given default when the key is
 * missing.
 */
package studio.talvelix.camera;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class PrefsHelper {

	/**
	 * The preferences file is looked up by name on every call, so any Context of the app reaches
	 * the same values.
	 */
	public static void putString(Context context, String name, String value) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// Null values are not stored
		if (value != null) {
			editor.putString(name, value);
		}
		// apply still runs when the value is null, but nothing changes, so a value stored earlier
		// under that name stays.
		editor.apply();
	}

	public static String getString(Context context, String name, String defValue) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);
		// Reading a key stored with another type, such as getInt on a string key, throws
		// ClassCastException.
		return settings.getString(name, defValue);
	}

	public static void putBoolean(Context context, String name, boolean value) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, value);
		editor.apply();
	}

	public static boolean getBoolean(Context context, String name, boolean defValue) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);
		return settings.getBoolean(name, defValue);
	}

	public static void putInt(Context context, String name, int value) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);

		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.apply();
	}

	public static int getInt(Context context, String name, int defValue) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);
		return settings.getInt(name, defValue);
	}

	public static void putFloat(Context context, String name, float value) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);

		final SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(name, value);
		editor.apply();
	}

	public static float getFloat(Context context, String name, float defValue) {
		SharedPreferences settings = context.getSharedPreferences("Macroshooting",
				ContextWrapper.MODE_PRIVATE);
		return settings.getFloat(name, defValue);
	}
}
