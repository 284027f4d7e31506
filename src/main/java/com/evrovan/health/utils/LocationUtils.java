package com.evrovan.health.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;

/**
 * The device location from the system LocationManager.
 */
public class LocationUtils {

    public static class CachedLocation {
        private final double latitude;
        private final double longitude;

        CachedLocation(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        /** "latitude,longitude" */
        public String toLatLonString() {
            return latitude + "," + longitude;
        }
    }

    public interface LocationCallback {
        void onLocation(CachedLocation location);

        void onError(int code, String message);
    }

    /**
     * The newest location any provider last reported, or null when none is known (or the
     * location permission is missing).
     */
    public static CachedLocation getLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            SogouLog.warn("no location permission: " + e);
        }
        return best != null ? new CachedLocation(best) : null;
    }

    /**
     * Answers at once with the last known location; otherwise asks one enabled provider (network
     * first) for a single fix, which arrives on the main looper. onError is called when no
     * provider is enabled (code 1) or the permission is missing (code 2).
     */
    public static void requestLocation(Context context, final LocationCallback callback) {
        CachedLocation last = getLocation(context);
        if (last != null) {
            callback.onLocation(last);
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        if (provider == null) {
            callback.onError(1, "no location provider enabled");
            return;
        }
        try {
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocation(new CachedLocation(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            callback.onError(2, "no location permission");
        }
    }
}
