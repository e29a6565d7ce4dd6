/*
 * Converts AMap search results (PoiItem) and device location fixes (AMapLocation) into one
 * serializable CustomLocation. It holds a name, administrative names, coordinates and a city code.
 * Both converters are static and copy fields directly from the source object.
 */
package com.meldarix.kuaixiu.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.PoiItem;
import com.meldarix.base.viewmodel.ViewModelBase;

import java.io.Serializable;

public class LocationViewModel extends ViewModelBase {
    
    /**
     * The POI title becomes name, the area name (getAdName) becomes countyName, and the snippet
     * becomes streetName.
     */
    public static CustomLocation fromPoiItem(PoiItem poiItem){
        CustomLocation customLocation = new CustomLocation(poiItem.getTitle(), poiItem.getCityName(),
                poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude(), poiItem.getCityCode());
        customLocation.provinceName = poiItem.getProvinceName();
        customLocation.countyName = poiItem.getAdName();
        customLocation.streetName = poiItem.getSnippet();
        return customLocation;
    }

    public static CustomLocation fromAMapLocation(AMapLocation aMapLocation){
        Bundle extra = aMapLocation.getExtras();
        String area = "";
        if (extra != null) {
            String desc = extra.getString("desc");
            if (!TextUtils.isEmpty(desc)) {
                String[] descs = desc.split(" ");
                if (descs.length > 2) {
                    StringBuilder detailArea = new StringBuilder();
                    for (int i = 0; i < descs.length; i ++) {
                        if (i > 2)
                            detailArea.append(descs[i]);
                    }
                    area = detailArea.toString();
                }
            }
        }
        if (TextUtils.isEmpty(area)) {
            area = aMapLocation.getAddress();
        }
        // Name is the POI name at the fix; province, district and street come directly from the
        // AMapLocation getters.
        CustomLocation customLocation = new CustomLocation(aMapLocation.getPoiName(), aMapLocation.getCity(),
                aMapLocation.getLatitude(), aMapLocation.getLongitude(), aMapLocation.getCityCode());
        customLocation.provinceName = aMapLocation.getProvince();
        customLocation.countyName = aMapLocation.getDistrict();
        customLocation.streetName = aMapLocation.getStreet();
        return customLocation;
    }

    /**
     * Plain data holder passed between components through Serializable; every field is public and
     * may be null.
     */
    public static class CustomLocation implements Serializable {
        public String provinceName;
        public String countyName;
        public String streetName;
        public String name;
        public double latitude;
        public double longitude;
        public String cityName;
        public String cityCode;

        /**
         * Leaves the strings null and both coordinates at 0.0.
         */
        public CustomLocation() {
        }

        public CustomLocation(String name, String cityName, double latitude, double longitude, String cityCode) {
            this.name = name;
            this.cityName = cityName;
            this.latitude = latitude;
            this.longitude = longitude;
            this.cityCode = cityCode;
        }

        /**
         * Copies every field of other, which must not be null.
         */
        public CustomLocation(CustomLocation other) {
            provinceName = other.provinceName;
            countyName = other.countyName;
            streetName = other.streetName;
            name = other.name;
            latitude = other.latitude;
            longitude = other.longitude;
            cityName = other.cityName;
            cityCode = other.cityCode;
        }

        public String getUpdateAddress() {
            // Joins street and name with no separator, for example "Main St" and "Mall" give "Main
            // StMall".
            return streetName + name;
        }

        /**
         * Only name decides emptiness, so a location with coordinates but no name still counts as
         * empty.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(name);
        }
    }
}
