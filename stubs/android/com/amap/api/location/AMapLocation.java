// Stand-in: replaces the AMap location SDK's com.amap.api.location.AMapLocation.
package com.amap.api.location;

import android.location.Location;

/**
 * A fix with the address parts found for it. A location at 0,0 means there was no fix. Parts the
 * geocoder did not give are empty strings.
 */
public class AMapLocation extends Location {

    String province = "";
    String city = "";
    String cityCode = "";
    String district = "";
    String street = "";
    String address = "";
    String poiName = "";

    AMapLocation(String provider) {
        super(provider);
    }

    AMapLocation(Location location) {
        super(location);
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }

    public String getPoiName() {
        return poiName;
    }
}
