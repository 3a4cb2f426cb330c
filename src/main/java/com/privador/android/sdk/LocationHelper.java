package com.privador.android.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;
import android.provider.Settings;

/**
 * Keeps the last known location, taken when the device data is collected.
 */
final class LocationHelper {
    private static final LocationHelper instance = new LocationHelper();

    private volatile Location lastLocation;

    private LocationHelper() {
    }

    static LocationHelper getInstance() {
        return instance;
    }

    static Integer getLocationMode(Context context) throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    }

    /**
     * Returns the location kept by the last {@link #update}, or null.
     */
    Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Keeps the newest last known location of the enabled providers, when the location permission is granted.
     */
    void update(Context context) {
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        lastLocation = newest;
    }
}
