// Stand-in for the widget engine's ResoureFinder: finds a string by name in the context's package.
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public class ResoureFinder {
    private static final ResoureFinder INSTANCE = new ResoureFinder();

    public static ResoureFinder getInstance() {
        return INSTANCE;
    }

    public String getString(Context ctx, String name) {
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
    }
}
