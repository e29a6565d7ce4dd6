// Stand-in: replaces the AMap location SDK's com.amap.api.location.LocationManagerProxy. Fixes come
// from Android's LocationManager and the address parts from android.location.Geocoder.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Like AMap, a request calls its listener back on the main looper every interval until it is
 * removed: with the newest fix of any enabled provider (and its address), or with an AMapLocation
 * at 0,0 while there is none. A new fix is geocoded on a background thread first.
 */
public class LocationManagerProxy {

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Request> requests = new ArrayList<>();

    private LocationManagerProxy(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * The provider name is AMap's ("lbs" and the like): every enabled Android provider is asked.
     */
    public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
        removeUpdates(listener);
        Request request = new Request(listener, minTime);
        requests.add(request);
        // AMap honours the provider named in the call, its own network positioning for "lbs"; here
        // the name is ignored.
        for (String name : locationManager.getProviders(true)) {
            try {
                request.consider(locationManager.getLastKnownLocation(name));
                locationManager.requestLocationUpdates(name, minTime, minDistance, request, Looper.getMainLooper());
            } catch (SecurityException e) {
                // No location permission: this provider gives no fixes.
            }
        }
        handler.post(request);
    }

    public void removeUpdates(AMapLocationListener listener) {
        for (Request request : new ArrayList<>(requests)) {
            if (request.listener == listener) {
                stop(request);
            }
        }
    }

    public void destroy() {
        for (Request request : new ArrayList<>(requests)) {
            stop(request);
        }
    }

    private void stop(Request request) {
        request.active = false;
        handler.removeCallbacks(request);
        locationManager.removeUpdates(request);
        requests.remove(request);
    }

    private class Request implements LocationListener, Runnable {
        final AMapLocationListener listener;
        final long interval;
        boolean active = true;
        Location newest;
        Location geocodedFix;
        AMapLocation geocoded;
        boolean geocoding;

        Request(AMapLocationListener listener, long interval) {
            this.listener = listener;
            this.interval = interval;
        }

        void consider(Location location) {
            if (location != null && (newest == null || location.getTime() >= newest.getTime())) {
                newest = location;
            }
        }

        /**
         * One tick. The next one is planned first, so a listener may remove itself in its callback.
         */
        @Override
        public void run() {
            handler.postDelayed(this, interval);
            if (newest == null) {
                // AMap reports a failure through an error code on the location; this stub's only
                // sign is the 0,0 fix.
                listener.onLocationChanged(new AMapLocation(LocationManager.NETWORK_PROVIDER));
                return;
            }
            if (newest != geocodedFix && !geocoding) {
                geocode(newest);
            }
            if (geocoded != null) {
                listener.onLocationChanged(geocoded);
            }
        }

        private void geocode(final Location fix) {
            geocoding = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final AMapLocation found = describe(fix);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            geocoding = false;
                            geocodedFix = fix;
                            geocoded = found;
                            if (active) {
                                listener.onLocationChanged(found);
                            }
                        }
                    });
                }
            }).start();
        }

        @Override
        public void onLocationChanged(Location location) {
            consider(location);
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
    }

    /**
     * Runs on a background thread: Geocoder may block.
     */
    private AMapLocation describe(Location fix) {
        AMapLocation location = new AMapLocation(fix);
        if (!Geocoder.isPresent()) {
            return location;
        }
        try {
            // AMap fills these parts from its own service; here they come from Android's Geocoder,
            // whose results vary by device.
            List<Address> addresses = new Geocoder(context, Locale.SIMPLIFIED_CHINESE)
                    .getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                location.province = text(address.getAdminArea());
                location.city = text(address.getLocality());
                location.district = text(address.getSubLocality());
                location.street = text(address.getThoroughfare());
                location.address = text(address.getAddressLine(0));
                location.poiName = text(address.getFeatureName());
            }
        } catch (IOException e) {
            // No address service: the fix goes out without its address parts.
        }
        return location;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
