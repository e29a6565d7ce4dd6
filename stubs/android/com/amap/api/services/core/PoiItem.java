// Stand-in: replaces the AMap search SDK's com.amap.api.services.core.PoiItem.
package com.amap.api.services.core;

/**
 * A place found by the PoiSearch stand-in: title, snippet (its street address), point and the
 * province, city (name and code) and district (ad name) it lies in.
 */
public class PoiItem {

    private final String title;
    private final String snippet;
    private final LatLonPoint latLonPoint;
    private final String provinceName;
    private final String cityName;
    private final String cityCode;
    private final String adName;

    /**
     * Used by the stand-in's table of places.
     */
    public PoiItem(String title, String snippet, LatLonPoint latLonPoint, String provinceName, String cityName,
                   String cityCode, String adName) {
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.cityCode = cityCode;
        this.adName = adName;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdName() {
        return adName;
    }
}
