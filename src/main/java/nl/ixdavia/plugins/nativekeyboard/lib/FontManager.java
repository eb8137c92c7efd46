package nl.ixdavia.plugins.nativekeyboard.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads fonts from the app's assets, each path once.
 */
public class FontManager {

  private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

  /** @return the font at this assets path, or null when it can't be loaded */
  public static synchronized Typeface getTypeface(Context context, String path) {
    if (!cache.containsKey(path)) {
      Typeface typeface = null;
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), path);
      } catch (RuntimeException ignore) {
        // not found or not a font
      }
      cache.put(path, typeface);
    }
    return cache.get(path);
  }
}
