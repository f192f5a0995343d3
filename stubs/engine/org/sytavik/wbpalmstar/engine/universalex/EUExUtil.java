// Stand-in for the widget engine's EUExUtil: finds the plug-in's resources by name in the context's package.
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

public class EUExUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static int getResID(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResDrawableID(String name) {
        return getResID(name, "drawable");
    }

    public static int getResStringID(String name) {
        return getResID(name, "string");
    }
}
