/*
 * Loads typefaces by file name from the fonts folder in assets. Each loaded typeface is kept in a
 * static map, so later calls for the same name reuse it.
 */
package studio.talvelix.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TypefaceCache {
	private final static Hashtable<String, Typeface> cache = new Hashtable<>();

	public static Typeface loadTypeface(Context context, String asset) {
		Typeface typeface = null;

		// A null or empty name returns null without touching the cache.
		if (asset != null && asset.length() != 0) {
			synchronized (cache) {
				if (!cache.containsKey(asset)) {
					try {
						cache.put(asset, Typeface.createFromAsset(context.getAssets(), "fonts/" + asset));
					} catch (Exception e) {
						// A failed load is not cached and returns null, so the next call tries
						// again.
						Log.e("Info", "Could not get typeface '" + asset + "' because " + e.getMessage());

						return typeface;
					}
				}
				typeface = cache.get(asset);
			}
		}

		return typeface;
	}
}
