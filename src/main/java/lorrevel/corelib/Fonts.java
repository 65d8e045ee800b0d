/*
 * Keeps typefaces in a static map keyed only by asset path, for the life of the process. load is
 * synchronized, so two threads never create the same typeface twice, and the first caller's
 * context supplies the assets.
 */
package lorrevel.corelib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, by path (e.g. "ubuntu/ubuntu-r.ttf"), each loaded once.
 */
public final class Fonts {
    private static final Map<String, Typeface> loaded = new HashMap<String, Typeface>();

    public static synchronized Typeface load(Context context, String assetPath) {
        Typeface typeface = loaded.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            loaded.put(assetPath, typeface);
        }
        return typeface;
    }

    private Fonts() {
    }
}
