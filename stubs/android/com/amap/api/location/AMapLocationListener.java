// Stand-in: replaces the AMap location SDK's com.amap.api.location.AMapLocationListener.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives the fixes of {@link LocationManagerProxy}. It extends Android's LocationListener, as
 * AMap's does, so listeners also carry the plain Location callbacks.
 */
public interface AMapLocationListener extends LocationListener {

    void onLocationChanged(AMapLocation aMapLocation);
}
