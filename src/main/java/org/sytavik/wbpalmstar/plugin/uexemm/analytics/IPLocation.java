/*
 * Records the last known network-provider location for each appId as "latitude,longitude" in
 * LOCATIONS, which getStartAuthorizeMsgEx reads.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

/**
 * 取网络定位，按子应用保存，供启动上报使用
 */
public class IPLocation {
    static final Map<String, String> LOCATIONS = new ConcurrentHashMap<String, String>();

    public static void getIPLocation(Context ctx, String appId) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // With no last location nothing is written, so any value from an earlier call stays.
            if (location != null) {
                LOCATIONS.put(appId, location.getLatitude() + "," + location.getLongitude());
            }
        } catch (RuntimeException e) {
            LogUtils.i("IPLocation", "no location: " + e);
        }
    }
}
