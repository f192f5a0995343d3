// Stand-in for the widget engine's EUExBase: a plug-in object created with the engine window (an
// ActivityGroup); it adds and removes the plug-in's views there. Opening and closing a sub-widget is
// the engine's work: here it only records which sub-widgets are open.
package org.sytavik.wbpalmstar.engine.universalex;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EUExBase {
    public static final Set<String> OPEN_SUB_WIDGETS = Collections.synchronizedSet(new HashSet<String>());
    protected Context mContext;

    public EUExBase(Context context) {
        mContext = context;
    }

    private ViewGroup window() {
        return (ViewGroup) ((Activity) mContext).findViewById(android.R.id.content);
    }

    public void addViewToCurrentWindow(View view) {
        window().addView(view);
    }

    public void removeViewFromCurrentWindow(View view) {
        window().removeView(view);
    }

    public static void openSubWidget(String installPath, String appId, String appKey) {
        OPEN_SUB_WIDGETS.add(appId);
    }

    public static void closeSubWidget(String appId) {
        OPEN_SUB_WIDGETS.remove(appId);
    }
}
