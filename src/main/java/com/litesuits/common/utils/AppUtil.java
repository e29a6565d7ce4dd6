/*
 * Checks whether a package is installed by asking PackageManager for its info;
 * NameNotFoundException means it is not installed.
 */
package com.litesuits.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Questions about other installed apps.
 */
public class AppUtil {

    public static boolean appInstalledOrNot(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
