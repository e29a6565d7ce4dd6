/*
 * Keeps the set of service cities as a string set in XmlCache. saveCity adds one city, saveAll
 * replaces the whole set, and hasService tests membership. retrieveAll returns the stored set,
 * which may be null, as hasService allows.
 */
package com.meldarix.kuaixiu.util;

import com.litesuits.common.cache.XmlCache;

import java.util.HashSet;
import java.util.Set;

public final class ServiceCityUtil {

    private static final String PREF_KEY = "com.meldarix.kuaixiu.Pref.SERVICE_CITY";

    private ServiceCityUtil() {
    }

    public static void saveCity(String city) {
        Set<String> citySet = XmlCache.getInstance().getStringSet(PREF_KEY);
        if (citySet == null)
            citySet = new HashSet<>();
        // The set is written back only when the city is new, so saving a known city changes
        // nothing.
        if (!citySet.contains(city)) {
            citySet.add(city);
            XmlCache.getInstance().putStringSet(PREF_KEY, citySet);
        }
    }

    public static boolean hasService(String city) {
        Set<String> citySet = XmlCache.getInstance().getStringSet(PREF_KEY);
        return citySet != null && citySet.contains(city);
    }

    public static Set<String> retrieveAll() {
        return XmlCache.getInstance().getStringSet(PREF_KEY);
    }

    public static void saveAll(Set<String> serviceCities) {
        // A null argument leaves the stored set as it was.
        if (serviceCities != null)
            XmlCache.getInstance().putStringSet(PREF_KEY, serviceCities);
    }

}
